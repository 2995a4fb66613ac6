package oracle.spatial.ws.cache;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.FeatureTypeLock;
import oracle.spatial.wfs.WFSUtil;
import oracle.sql.ARRAY;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import java.sql.ResultSetMetaData;
import java.util.Enumeration;
import java.util.Vector;
import oracle.spatial.util.Util;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.ws.WSProperties;
import java.math.BigDecimal;
import java.sql.Types;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.wfs.WFSRequest;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.spatial.geometry.DataException;
import oracle.spatial.wfs.Query;
import oracle.spatial.wfs.WFSException;
import oracle.spatial.wfs.WFSUtilDAO;
import oracle.sql.STRUCT;
import org.w3c.dom.Node;
import java.math.BigInteger;
import java.util.Date;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import org.w3c.dom.NamedNodeMap;
import oracle.spatial.wfs.WFSProcessor;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import oracle.spatial.util.GML;
import oracle.spatial.util.GML3g;
import oracle.spatial.ws.WSStringTokenizer;
import oracle.spatial.wfs.WFSResult;

/**
 * Cache Manager. Caches the WFS metadata (feature types, feature tables, SRS,
 * XML type and capabilities information) and holds the read/write locks on it.
 */
public class CacheManager
{  
    static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");

    /**
     * Message texts for the error codes Cache-1001 through Cache-1011.
     */
    public CacheManager()
    {
        this.exceptionMessageBundle.put("Cache-1001", "Invalid propertyName in the filter condition");
        this.exceptionMessageBundle.put("Cache-1002", "Invalid spatial operator name");
        this.exceptionMessageBundle.put("Cache-1003", "Exception in WFS processor during insert");
        this.exceptionMessageBundle.put("Cache-1004", "Exception in WFS processor during update");
        this.exceptionMessageBundle.put("Cache-1005", "Exception in WFS processor during delete");
        this.exceptionMessageBundle.put("Cache-1006", "Exception during date processing");
        this.exceptionMessageBundle.put("Cache-1007", "Exception during gml processing");
        this.exceptionMessageBundle.put("Cache-1008", "Exception during index processing");
        this.exceptionMessageBundle.put("Cache-1009", "Unsupported expression type in filter condition");
        this.exceptionMessageBundle.put("Cache-1010", "Exception raised during processing filter condition"); 
        this.exceptionMessageBundle.put("Cache-1011","The feature contains multiple spatial properties and the PropertyName must be specified in the WFS request");
    }
    
    boolean isCacheLoaded = false;
    
    FeatureTypeLock readMDLock = new FeatureTypeLock();
    FeatureTypeLock writeMDLock = new FeatureTypeLock();
    /**
     * The number of metadata readers currently inside, guarded by readMDLock.
     */
    int readerMDCount = 0; 
    
    /**
     * Per feature type locks, all keyed by the same name and filled together by initDataLocks.
     */
    Hashtable readLocks = new Hashtable();
    Hashtable readLocksCount = new Hashtable();
    Hashtable writeLocks = new Hashtable();
    
    Hashtable exceptionMessageBundle = new Hashtable();     
    
    Hashtable featureTypeTable = new Hashtable();
    Hashtable featureTypeTags = new Hashtable();
    Hashtable featureTypeAttrs = new Hashtable();
    Hashtable featureTypeTagAttrs = new Hashtable(); 
    Hashtable fIdFtNameMap = new Hashtable();
    
    ArrayList  featureInstanceMetadata = new ArrayList();
    ArrayList userFeatureOperationsMap = null;
 
    Hashtable  featureTypeTableMap = new Hashtable();
    Hashtable  featureTypeAttrMap = new Hashtable(); 
    
    Hashtable  featureTypeSRS = new Hashtable(); 
    
    ArrayList  featuretablesCached = new ArrayList();
    Hashtable  featuretableColumnIndex = new Hashtable();
    Hashtable  featuretableMandatoryTags = new Hashtable();
    Hashtable  featuretableMandatoryAttrs = new Hashtable();
    Hashtable  featuretableContent = new Hashtable();
    
    Hashtable  ftPrimaryKeyType = new Hashtable();
    
    Hashtable wfsCollectionTypePackageMap = new Hashtable();
    
    // Schema based XML type information, keyed by id; each value is a Hashtable
    // holding the feature type id, namespace, XSDs, column name and object path info
    Hashtable  xmlTypeInfo = new Hashtable();
    Hashtable  featureTypeComplexTags = new Hashtable();
    Hashtable featureTypeComplexTagAttrs = new Hashtable();
    
    // Capabilities Information
    Hashtable capabilitiesInfo = new Hashtable();
    // Update time of the capabilitiesInfo
    Hashtable capabilitiesUpdateTS = new Hashtable();
   
    Hashtable ftXSDHt = new Hashtable();
    
    Hashtable<String, String> axisOrderGeodetic = new Hashtable<String, String>(); 
    
    /**
     * Keyed by version, so a later call for the same version replaces the timestamp. A null
     * timestamp or version makes the Hashtable throw NullPointerException.
     */
    public void setCapabilitiesUpdateTS(Timestamp lastTS, String version)
    { 
        this.capabilitiesUpdateTS.put(version, lastTS);
    }
    
    public Timestamp getCapabilitiesUpdateTS(String version)
    {
        return (Timestamp)this.capabilitiesUpdateTS.get(version);
    }
    
    /**
     * Versions are those with a recorded capabilities timestamp, sorted as strings. The order is
     * therefore lexicographic, so "1.10.0" sorts before "1.2.0".
     */
    public List<String> getSupportedVersions()
    {
        List<String> l = new ArrayList<String>(this.capabilitiesUpdateTS.keySet());
        Collections.sort(l);
        return l;
    }
    
    public void setCacheLoaded(boolean cacheLoaded) 
    {
        this.isCacheLoaded = cacheLoaded;
    }
    
  public boolean IsCacheLoaded()
  {      
        return (this.isCacheLoaded);
  }
  
  public Hashtable getFeatureTypeTable()
  {      
        return (this.featureTypeTable);
  }
  
  public Hashtable getFeatureTypeTags()
  {
        return (this.featureTypeTags);
  }
  
  public Hashtable getFeatureTypeAttrs()
  {
        return (this.featureTypeAttrs);
  }
    
  public Hashtable getFtIdNameMap()
  {
      return (this.fIdFtNameMap);
  }
  
  public  Hashtable getFeatureTypeTagAttrs()
  {
        return (this.featureTypeTagAttrs);
  }
  
  public  Hashtable getFeatureTypeComplexTagAttrs()
  {
	  return featureTypeComplexTagAttrs;
  }
  
  /**
   * Returns -1 both when ftName is not cached and when its entry has no feature type id.
   */
  public int getFeatureTypeId(String ftName)
  {
	  if ( this.featureTypeTable.get(ftName)==null)
		  return (-1);
	  
	  if ( ((Hashtable)this.featureTypeTable.get(ftName)).get(CacheConstants.FEATURETYPEID)==null)
		  return (-1);
	  
      return ( (Integer)((Hashtable)this.featureTypeTable.get(ftName)).get(CacheConstants.FEATURETYPEID)).intValue();
  }
  
  /**
   * Throws NullPointerException when ftName is not in featureTypeTable. The other per-type getters
   * that cast the result of get and then dereference it behave the same way.
   */
  public ArrayList getFeatureTypeSpatialColSRIDList(String ftName)
  {	  
      return ( (ArrayList)((Hashtable)this.featureTypeTable.get(ftName)).get(CacheConstants.SPATIALCOLSRIDLIST));
  }

  public ArrayList getFeatureTypeSpatialArrColSRIDList(String ftName)
  {	  
      return ( (ArrayList)((Hashtable)this.featureTypeTable.get(ftName)).get(CacheConstants.SPATIALARRCOLSRIDLIST));
  }

  public String getFeatureTypeNS(String ftName)
  {	  
      return ( (String)((Hashtable)this.featureTypeTable.get(ftName)).get(CacheConstants.NAMESPACEURL));
  }
  
  public String getftXSDRef(String ftName)
  {	  
	  return ( (String)((Hashtable)this.featureTypeTable.get(ftName)).get(CacheConstants.FTXSDREF));
  }
  
  public Document getftRefXSD(String ftName)
  {	  
	  return (Document)this.ftXSDHt.get(ftName);
  }
  
  public ArrayList getFeatureInstanceMetadata()
  {      
      return (this.featureInstanceMetadata);
  }        
  
  public String getFeatureTableName(String ftName)
  {     
      return ((String)this.featureTypeTableMap.get(ftName));
  }
  
  /**
   * Throws NullPointerException when ftName has no attribute map.
   */
  public String getFeatureTableColumnName(String ftName,String propName)
  {     
      return ((String)((Hashtable)this.featureTypeAttrMap.get(ftName)).get(propName));
  }
  
  public Hashtable getFeatureTypeAttrMap(String ftName)
  {      
      return ((Hashtable)this.featureTypeAttrMap.get(ftName));
  } 
  
  public Hashtable getFeatureTypeSRS()
  {      
      return (this.featureTypeSRS);
  }
  
  public  String getFeatureTypeSRSCustomSRSNamePrefixes(String ftName)
  {
      return ((String)((Hashtable)this.featureTypeSRS.get(ftName)).get(CacheConstants.CUSTOMSRSNAMEPREFIXES));
  }
  
  public String getFeatureTypeDefaultSRS(String ftName)
  {      
      return ((String)((Hashtable)this.featureTypeSRS.get(ftName)).get(CacheConstants.DEFAULTSRS));
  }
  
  public  ArrayList getFeatureTypeOtherSRSs(String ftName)
  {
      return ((ArrayList)((Hashtable)this.featureTypeSRS.get(ftName)).get(CacheConstants.OTHERSRSS));
  }
    
  public ArrayList getFeatureTableColumnIndex(String ftTableName)
  {	  
      if ( this.featuretableColumnIndex==null)
      {
    	  return (null);
      }
      
      return ((ArrayList)this.featuretableColumnIndex.get(ftTableName));
  } 
  
  public ArrayList getFeatureTableMandatoryTags(String ftTableName)
  {
      return ((ArrayList)this.featuretableMandatoryTags.get(ftTableName));
  }
  
  public ArrayList getFeatureTableMandatoryAttrs(String ftTableName)
  {
      return ((ArrayList)this.featuretableMandatoryAttrs.get(ftTableName));
  } 
  
  public  Hashtable getWFSCollectionPackageMap()
  {
	  return (this.wfsCollectionTypePackageMap);
  }
  
  public Hashtable getXMLTypeInfoHt()
  {
	  return this.xmlTypeInfo;
  }
  
  public Hashtable<String, String> getAxisOrderGeodeticHt()
  {
    return this.axisOrderGeodetic;
  }
  
  /**
   * Duplicates are not filtered out, so the same table may appear more than once.
   */
  public void cacheTable(String tableName)
  {
	  featuretablesCached.add(tableName);
  }
  
  public boolean isTableCached(String tableName)
  {
	  if ( featuretablesCached==null)
	  {
		  logger.finest("$$$$$$$$$$ featureTable Cached NULL : ");
		  return (false);
	  }
	  
	  // A linear scan using equals, so tableName must be non-null whenever the list is non-empty.
	  for ( int i=0; i<featuretablesCached.size() ; i++)
	  {
		  String item = (String)featuretablesCached.get(i);
		  
		  logger.finest("$$$$$$$$$$$$$$ item : "+item);
		  logger.finest("tableName : "+tableName);
		  
		  if ( tableName.equals(item) )
		  {
			  return (true);
		  }
	  }
	  
	  return (false);
  }
  
  
  
  /**
   * Returns only the first /FeatureType/Name text, trimmed and with its namespace prefix removed.
   * The loop returns on its first pass, and null means no such node exists.
   */
  public String extractName (Document xsdDoc) throws XSLException
  {   
      XMLElement layers = (XMLElement)xsdDoc.getDocumentElement();
      NodeList nl = layers.selectNodes("/FeatureType/Name/text()",layers);
 
      for (int i = 0;i < nl.getLength();i++) 
      {
          logger.finest(" ftName : "+ ((nl.item(i)).getNodeValue()));
          return (this.trimNS(((nl.item(i)).getNodeValue()).trim()));
      }
  
      return (null);
  }
            
    /**
     * Drops everything up to and including the first CacheConstants.COLON. A name without one is
     * returned unchanged.
     */
    String trimNS(String ftName)
    {                        
            int cInd = ftName.indexOf(CacheConstants.COLON);
            
            if (cInd == -1 ) 
            {
                return (ftName);
            }
            return (ftName.substring(cInd+1));
    }
    
    /**
     * Returns true and records name when it is not yet present, and false when it was seen before.
     * A null table always counts as not in the list and records nothing.
     */
    boolean notInList(Hashtable ht, String name)
    {
        if ( ht == null)
        {
            return (true);
        }

        if (ht.get(name)==null)
        {
            ht.put(name,"1");
            return (true);
        }
        return (false);
    }   
    
    // Load the XML Type information Cache 
    public void loadXMLColMetadata(Connection wfsConn)
                   throws SQLException
    {
        // Merges into any existing xmlTypeInfo entries. A row only overwrites the keys whose
        // columns are non-null, so values stored earlier for now-null columns remain.
        Hashtable xmlInfoHT = this.getXMLTypeInfoHt();
         
        OraclePreparedStatement stmt = null;
        OracleResultSet rs = null;
        String cmd = null;

        try
        {
            {
                // Load data for xml type - schema based
                cmd = " select id , featureTypeId, ftnamespaceUrl, xsdDesc, xsdWrapperDesc, columnName, objpathInfo, lastUpdateTS, lastWrapperGenerateTS from MDSYS.WFS_FeatureTypeXMLCOLINFO$ " ;

                stmt = (OraclePreparedStatement) wfsConn.prepareStatement(cmd);
                
                logger.finest("DB Command : "+cmd);          
                  
                rs = (OracleResultSet) stmt.executeQuery();
                
                while (rs.next())
                {              
                    int id = rs.getInt(1);
                    // Ids are boxed as Integer keys, so lookups must also use an Integer.
                    Hashtable xmlInfo = (Hashtable)xmlInfoHT.get(new Integer(id));
                    
                    if ( xmlInfo == null)
                    {
                        xmlInfo = new Hashtable();
                        xmlInfoHT.put(new Integer(id),xmlInfo);
                    }
                    
                    int ftId = rs.getInt(2);
                    xmlInfo.put(CacheConstants.FEATURETYPEID,new Integer(ftId));
                    
                    if ( rs.getString(3)!=null)
                        xmlInfo.put(CacheConstants.NAMESPACEURL,rs.getString(3));
                    
                    Document xsd = null;
                    Document wrapperXsd = null;
                                  
                    if ( rs.getOPAQUE(4)!=null)
                    {                               
                        xsd = (XMLDocument)(XMLType.createXML(rs.getOPAQUE(4))).getDocument();
                        xmlInfo.put(CacheConstants.XMLTYPEXSD,xsd);
                    }

                    if ( rs.getOPAQUE(5)!=null)
                    {
                        wrapperXsd = (XMLDocument)(XMLType.createXML(rs.getOPAQUE(5))).getDocument();
                        xmlInfo.put(CacheConstants.XMLTYPEWRAPPERXSD,wrapperXsd);
                    }
                    
                    if ( rs.getString(6)!=null)
                        xmlInfo.put(CacheConstants.COLUMNNAME,rs.getString(6));
                    
                    // Object path info is a collection of CHAR values, kept as a list of strings
                    // in array order.
                    if (rs.getObject(7)!=null)
                    {                  
                        ARRAY col = null;
                        
                        try
                        {
                          col = JDBCUtil.safeCastARRAY(rs, 7);
                        }
                        catch ( Exception ie)
                        {
                        	logger.error("Exception: "+ie.getMessage());
                        	ie.printStackTrace();
                        }
  
                        col.getDescriptor();
                        Datum[] pinfo = col.getOracleArray();
                        
                        ArrayList objPathInfo = new ArrayList();
                        for ( int pg=0; pg<pinfo.length;pg++)
                        {
                            objPathInfo.add(((CHAR)pinfo[pg]).getString()) ;
                        }
                        
                        xmlInfo.put(CacheConstants.OBJPATHINFO,objPathInfo);
                    }                    
                    
                    if ( rs.getTimestamp(8)!=null)
                    {
                        xmlInfo.put(CacheConstants.LASTXMLTYPEUPDATETS,rs.getTimestamp(8));
                    }

                    if ( rs.getTimestamp(9)!=null)
                    {
                        xmlInfo.put(CacheConstants.LASTXMLTYPEWRAPPERGENGENTS,rs.getTimestamp(9));
                    }
                }
            }
        }
        finally
        {
            // The result set is closed before its statement. The WFSUtil cleanup for cmd runs even
            // when the query fails.
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
            WFSUtil.clearPreparedCallableStatementsfromWLS(wfsConn, cmd, true);
        }
    }

    /**
     *Returns an ArrayList containing the primary key columns of a feature
     * type.
     * The primary key string from the cache is
     * converted to an ArrayList
     */
    public ArrayList getFtKeyColName(String ftName)
    {
        // PRIMARY_KEY holds one string of column names joined by PK_SEPARATOR. It is upper-cased
        // and split, so two stored names give a two-element list in stored order. A missing type
        // or key throws NullPointerException.
        String wfsPrimaryKey = ((String)((Hashtable)getFeatureTypeTable().get(ftName)).get(CacheConstants.PRIMARY_KEY)).toUpperCase();
        
        StringTokenizer wfsPKTokens = new StringTokenizer(wfsPrimaryKey,CacheConstants.PK_SEPARATOR); 
        
        ArrayList list = new ArrayList();
        
        while (wfsPKTokens.hasMoreTokens())
        {
            list.add(wfsPKTokens.nextToken());
        }        
        
        return (list);
    }

    // Lock/UnLock MD reading
    public void readerMDLock()
    {
        this.readMDLock.lock();
        this.readerMDCount += 1;
        
        if (this.readerMDCount == 1)
        {
            this.writeMDLock.lock();
        }

        this.readMDLock.releaseLock();
    }
    
    // Lock/UnLock MD reading
    public void readerMDUnLock()
    {
        // Only the last reader out, when the count returns to 0, releases writeMDLock. Each call
        // must follow a matching readerMDLock call, or the count drifts away from the number of
        // active readers.
        this.readMDLock.lock();
        this.readerMDCount -= 1;
        
        if (this.readerMDCount == 0)
        {
            this.writeMDLock.releaseLock();
        }
        
        this.readMDLock.releaseLock();
    }
    
    // Lock/UnLock MD writing
    public void writerMDLock()
    {
        // Also excludes readers, because the first reader has to take this same lock before
        // reading.
        this.writeMDLock.lock();
    }
    
    // Lock/UnLock MD writing
    public void writerMDUnLock()
    {
         this.writeMDLock.releaseLock();
    }
    
    // lock data
    public void readerDataLock(String ftName)
    {
        // Per feature type version of the metadata reader lock. readLocks, readLocksCount and
        // writeLocks must all hold an entry for ftName, as initDataLocks sets up; a read lock
        // without a count entry fails when the count is unboxed.
        FeatureTypeLock rlock = (FeatureTypeLock)this.readLocks.get(ftName);
        
        // Feature types without a lock are not locked
        if ( rlock != null)
        {
            rlock.lock();                               

            int rCount = ((Integer)this.readLocksCount.get(ftName)).intValue();
            rCount = rCount + 1;
            this.readLocksCount.put(ftName,new Integer(rCount));

            // Only the first reader of this feature type takes its write lock. For example, a
            // count going from 0 to 1 locks it, but one going from 1 to 2 does not.
            if (rCount  == 1)
               ((FeatureTypeLock)this.writeLocks.get(ftName)).lock();

            rlock.releaseLock();
        }
    }
    
    // UnLock data
    public void readerDataUnLock(String ftName)
    {
        FeatureTypeLock rlock = (FeatureTypeLock)this.readLocks.get(ftName);
        
        // Feature types without a lock are not unlocked
        if ( rlock != null)
        {
            rlock.lock();        

            int rCount = ((Integer)this.readLocksCount.get(ftName)).intValue();
            rCount = rCount - 1;
            this.readLocksCount.put(ftName,new Integer(rCount));

            // The last reader of this feature type releases its write lock.
            if (rCount == 0)
                ((FeatureTypeLock)this.writeLocks.get(ftName)).releaseLock();

            rlock.releaseLock();
        }
        
    }
    
    // Lock data for writing
    public void writerDataLock(String ftName)
    {
        // A name never registered through initDataLocks has no lock, so the call does nothing and
        // the type stays unguarded.
        FeatureTypeLock wlock = (FeatureTypeLock)this.writeLocks.get(ftName);
        
        // Feature types without a lock are not locked
        if ( wlock != null)
        {
            wlock.lock();   
        }
    }
    
    // UnLock data for writing
    public void writerDataUnLock(String ftName)
    {
        FeatureTypeLock wlock = (FeatureTypeLock)this.writeLocks.get(ftName);
        
        // Feature types without a lock are not unlocked
        if ( wlock != null)
        {
            wlock.releaseLock();       
        }
    }
    
    /**
     * Registers locks for a single fixed ROADS feature type name. The key is built with NS_SEP in
     * the same way as the other names.
     */
    public synchronized void initDataLocks()
    {
        this.readLocks.put("http://www.myserver.com/myns"+CacheConstants.NS_SEP+"ROADS",new FeatureTypeLock());
        this.writeLocks.put("http://www.myserver.com/myns"+CacheConstants.NS_SEP+"ROADS",new FeatureTypeLock());
        this.readLocksCount.put("http://www.myserver.com/myns"+CacheConstants.NS_SEP+"ROADS",new Integer(0));
    }
    
    /**
     * Registers new locks and a zero reader count for type, replacing any existing entries. The
     * key must be the same ftName string that the lock and unlock methods are later called with.
     */
    public synchronized void initDataLocks(String type)
    {
        this.readLocks.put(type,new FeatureTypeLock());
        this.writeLocks.put(type,new FeatureTypeLock());
        readLocksCount.put(type,new Integer(0));
    }
    
    /**
     * Loads the WFS metadata, passing true as the flag.
     * @param dbConn A connection to load the metadata from
     * @throws SQLException
     * @throws XSLException
     * @throws IOException
     */
    public void loadWFSMetaData(Connection dbConn) throws SQLException, XSLException, IOException
    {
        this.loadWFSMetaData(dbConn, true);
    }

    // Loads the WFS metadata into the cache.
    // When LockMDTables is true, the metadata writer lock is held
    // while the metadata is loaded.
    public void loadWFSMetaData(Connection conn,
                                boolean LockMDTables
                                ) throws SQLException, XSLException, IOException{
        logger.finest("Enter loadWFSMetaData(...)");
        String sql = null;
        String sqlX = null;

        // The lock is taken outside the try. If writerMDLock itself fails, the finally that
        // unlocks is never reached.
        if (LockMDTables) {
            writerMDLock();
        }

        try {
            //Map of feature type ids to feature type names
            Hashtable ftNameIds = getFtIdNameMap();

            OraclePreparedStatement     stmt_WfsFtXsdInfo = null;
            OracleResultSet         resultSet_WfsFtXsdInfo = null;

            //Load Feature Type Definition
            try{
                sqlX  = "SELECT ftXSDRefId, ftDef FROM mdsys.WFS_ftXSDInfo$";
                stmt_WfsFtXsdInfo = (OraclePreparedStatement)conn.prepareStatement(sqlX);
                logger.finest(sqlX);
                resultSet_WfsFtXsdInfo = (OracleResultSet)stmt_WfsFtXsdInfo.executeQuery();
                String ft = null;
                Document xmlDoc = null;
                XMLType xmlType_ = null;
                while (resultSet_WfsFtXsdInfo.next()) {
                    //XSD file reference Id
                    ft = resultSet_WfsFtXsdInfo.getString(1);

                    // Rows with a null ftDef are skipped, so their ftXSDRefId has no entry in
                    // ftXSDHt.
                    if (resultSet_WfsFtXsdInfo.getOPAQUE(2) != null) {
                        xmlType_ = XMLType.createXML(resultSet_WfsFtXsdInfo.getOPAQUE(2));
                        xmlDoc = xmlType_.getDocument();
                        //Holds reference with one or more feature type definitions
                        ftXSDHt.put(ft, xmlDoc);
                    }
                }
            }catch (SQLException e) {
                // Logged and rethrown. The finally still closes the cursor and statement.
                logger.info(e.toString());
                throw e;
            }finally {
                if (resultSet_WfsFtXsdInfo != null)
                    resultSet_WfsFtXsdInfo.close();
                if (stmt_WfsFtXsdInfo != null)
                    stmt_WfsFtXsdInfo.close();
                // Runs whether or not the query succeeded, with the same SQL text that was
                // prepared.
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlX, true);
            }//End of Load Feature Type Definitions

            //Load Meta data for Feature types
            String[] ftarrt = new String[1];
            ftarrt[0] = null;

            //Load meta data for all feature types
            selectFromWFS_FEATURETYPE(conn, "", null, null, null,
                                      ftarrt, ftNameIds);

            String selectedFtName = ftarrt[0];

            //Load spatial metadata
            loadSDOMetadata(conn,null);

            // Walks every feature type placed in featureTypeTable by the feature type load above.
            // Each key is expected to have a table in featureTypeTableMap.
            Enumeration iden = featureTypeTable.keys();

            OracleResultSet resultSet_ = null;
            OraclePreparedStatement stmt = null;

            while (iden.hasMoreElements()) {
                String ftName = (String)iden.nextElement();
                String table_name_tmp =
                    (String)featureTypeTableMap.get(ftName);

                // find ftKeyColName, jdbcTypes
                ArrayList fkArr = getFtKeyColName(ftName);
                // Builds the select list from the key columns in order. For example, ["ID",
                // "SUB_ID"] gives " ID, SUB_ID".
                String fks = "";
                for (int i = 0; i < fkArr.size(); i++) {
                    if (i < (fkArr.size() - 1))
                        fks = fks + " " + (String)fkArr.get(i) + ",";
                    else
                        fks = fks + " " + (String)fkArr.get(i);
                }

                // The table name is validated against the fully qualified name length limit before
                // being concatenated into the SQL text, because it cannot be bound as a parameter.
                table_name_tmp =
                        Util.checkSQLName(table_name_tmp, CacheConstants.
                                          fullyQualifiedSchemaNameTableNameObjNameMaxLen);

                try {
                    // rownum = 1 keeps the query to at most one row. Only the result set metadata
                    // is read and next() is never called, so an empty table still yields the key
                    // column types.
                    sql = " select " + fks + " from " + table_name_tmp +
                          " where rownum = 1";
                    stmt = (OraclePreparedStatement)conn.prepareStatement(sql);
                    logger.finest("DB Command : " + sql);
                    resultSet_ = (OracleResultSet)stmt.executeQuery();
                    ResultSetMetaData rmd_ = resultSet_.getMetaData();

                    ArrayList jArr = new ArrayList();

                    for (int i = 0; i < fkArr.size(); i++) {
                        // JDBC column indexes start at 1, hence i + 1. jArr stays parallel to
                        // fkArr: the type of key column i is at index i.
                        jArr.add(new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(rmd_.getColumnTypeName(i +
                                         1))));
                    }

                    // Per feature type, a list of Integer JDBC/Oracle type codes in the same order
                    // as getFtKeyColName(ftName).
                    ftPrimaryKeyType.put(ftName, jArr);
                } finally {
                    if (resultSet_ != null)
                        resultSet_.close();
                    if (stmt != null)
                        stmt.close();
                    WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
                }
            }
            // Column names are loaded after the key column types have been resolved for every
            // feature type.
            loadAllColNames(conn);

            Vector complexTypes = null;
            String nsSeperator;

            nsSeperator = CacheConstants.NS_SEP;
            Hashtable complexTypesHt = null;

            OraclePreparedStatement stmt1 = null;

            //Load feature type tag information
            try {

                // Ordering by featureTypeId and tagSeqNo makes each featureTypeTags list, and the
                // column order in featuretableColumnIndex, follow tag sequence. Tags are added
                // first, then attributes, then simple tag attributes.
                sql = " select featureTypeId, tagName, tagSeqNo, tagType, columnName, isNullable, dataLength, isMandatory , dbTypeName, tagTypeNSUrl, ftVaryingNsAlias from " +
                      " mdsys.WFS_FeatureTypeTags$ " +
                      "order by featureTypeId, tagSeqNo ";

                stmt1 =
                (OraclePreparedStatement)conn.prepareStatement(sql);
                logger.finest("DB Command : " + sql);

                resultSet_ = (OracleResultSet)stmt1.executeQuery();
                complexTypes = new Vector();
                complexTypesHt = new Hashtable();

                while (resultSet_.next()) {

                    Hashtable tagsHt = new Hashtable();
                    int ftId = resultSet_.getInt(1);
                    String ftName =
                        (String)ftNameIds.get(new Integer(ftId));
                    String nsUrl = null;
                    String ftNameAlias = resultSet_.getString(11);
                    // The "gml" alias pins the tag namespace to the GML namespace URL. Otherwise
                    // the namespace is taken from the feature type name, which getNsUrlSegment
                    // splits on NS_SEP.
                    if (ftNameAlias != null && ftNameAlias.equals("gml")) {
                        nsUrl = "http://www.opengis.net/gml";
                    } else {
                        nsUrl = CacheManager.getNsUrlSegment(ftName);
                    }
                    Hashtable ht = (Hashtable)
                                   featureTypeAttrMap.get (ftName);
                    if (ht == null) {
                        ht = new Hashtable ();
                        featureTypeAttrMap.put (ftName, ht);
                    }
                    //Tag name -> column name
                    ht.put (resultSet_.getString(2), resultSet_.getString(5));

                    //For verbose
                    logger.finest("ftName:"+ftName);
                    ArrayList featureTagsArr =
                        (ArrayList)featureTypeTags.get(ftName);
                    if (featureTagsArr == null) {
                        featureTagsArr = new ArrayList();
                        featureTypeTags.put(ftName, featureTagsArr);
                    }

                    tagsHt.put(CacheConstants.FEATURETYPEID,
                               new Integer(ftId));
                    tagsHt.put(CacheConstants.ATTRNAME,
                               resultSet_.getString (2));
                    tagsHt.put(CacheConstants.ATTRNAMENSURL, nsUrl);
                    tagsHt.put(CacheConstants.ATTRSEQNO,
                               new Integer(resultSet_.getInt (3)));
                    tagsHt.put(CacheConstants.ATTRTYPE,
                               resultSet_.getString(4));
                    tagsHt.put(CacheConstants.ATTRTYPENSURL,
                               resultSet_.getString(10));
                    tagsHt.put(CacheConstants.COLUMNNAME,
                               resultSet_.getString(5));
                    tagsHt.put(CacheConstants.ISNULLABLE,
                               resultSet_.getString(6));
                    tagsHt.put(CacheConstants.DATALENGTH,
                               new Integer(resultSet_.getInt(7)));
                    tagsHt.put(CacheConstants.ISMANDATORY,
                               resultSet_.getString(8));

                    // Guarded because Hashtable.put throws NullPointerException on a null value.
                    // The unguarded puts above depend on their columns (tag name, type, namespace
                    // URL, nullable, mandatory) being non-null in every row.
                    if (resultSet_.getString(9) != null) {
                        tagsHt.put(CacheConstants.COLUMN_DATA_TYPE,
                                       resultSet_.getString(9));
                    }

                    if( isUserDefinedType(resultSet_.getString(9)) ) {
                        logger.finest("User Defined Type: "+ resultSet_.getString(9) +
                                      " xml_attr_type : " + resultSet_.getString(4));

                        // Queue key format is namespace URL + NS_SEP + type name. getNsUrlSegment
                        // and getNameSegment split it back apart in the queue loop below.
                        if(notInList(complexTypesHt, resultSet_.getString(10) + nsSeperator +
                                                          resultSet_.getString(4)))
                            complexTypes.add(resultSet_.getString(10) + nsSeperator + resultSet_.getString(4));
                    }
                    featureTagsArr.add(tagsHt);

                    //Add column information of this feature type into featuretableColumnIndex
                    String table_nm = getFeatureTableName(ftName);
                    ArrayList ar1 =
                        (ArrayList)featuretableColumnIndex.get(table_nm);
                    if (ar1 == null) {
                        ar1 = new ArrayList();
                        featuretableColumnIndex.put(table_nm, ar1);
                    }
                    int seqNo = resultSet_.getInt(3);
                    ar1.add(resultSet_.getString(5));

                    //Put mandatory columns
                    ArrayList mandatoryCols =
                        (ArrayList)featuretableMandatoryTags.get(table_nm);
                    if(mandatoryCols == null) {
                        mandatoryCols = new ArrayList();
                        featuretableMandatoryTags.put(table_nm, mandatoryCols);
                    }

                    // Only the exact value "Y" marks a column mandatory. A null isMandatory throws
                    // NullPointerException here.
                    if(resultSet_.getString(8).equals("Y")) {
                        mandatoryCols.add(resultSet_.getString(5));
                    }
                }

            } finally {
                if (resultSet_ != null)
                    resultSet_.close();
                if (stmt1 != null)
                    stmt1.close();
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
            }

            //Load feature type attribute information
            try {

                // Attribute columns share featuretableColumnIndex with tags, but their mandatory
                // columns go to featuretableMandatoryAttrs, not featuretableMandatoryTags.
                sql = " select featureTypeId, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory , dbTypeName, attrTypeNSUrl from " +
                      " mdsys.WFS_FeatureTypeAttrs$ " +
                      "order by featureTypeId, attrSeqNo ";

                stmt =
                        (OraclePreparedStatement)conn.prepareStatement(sql);
                logger.finest("DB Command : " + sql);
                resultSet_ = (OracleResultSet)stmt.executeQuery();

                while (resultSet_.next()) {

                    Hashtable attrsHt = new Hashtable();
                    int ftId = resultSet_.getInt(1);
                    String ftName =
                        (String)ftNameIds.get(new Integer(ftId));
                    ArrayList featureAttrsArr =
                        (ArrayList)featureTypeAttrs.get(ftName);
                    if (featureAttrsArr == null) {
                        featureAttrsArr = new ArrayList();
                        featureTypeAttrs.put(ftName, featureAttrsArr);
                    }

                    attrsHt.put(CacheConstants.FEATURETYPEID,
                                new Integer(ftId));
                    attrsHt.put(CacheConstants.ATTRNAME,
                                resultSet_.getString (2));
                    attrsHt.put(CacheConstants.ATTRSEQNO,
                                new Integer(resultSet_.getInt (3)));
                    attrsHt.put(CacheConstants.ATTRTYPE,
                                resultSet_.getString(4));
                    attrsHt.put(CacheConstants.ATTRTYPENSURL, resultSet_.getString(10));
                    attrsHt.put(CacheConstants.COLUMNNAME,
                                resultSet_.getString(5));
                    attrsHt.put(CacheConstants.ISNULLABLE,
                                resultSet_.getString(6));
                    attrsHt.put(CacheConstants.DATALENGTH,
                                new Integer(resultSet_.getInt(7)));
                    attrsHt.put(CacheConstants.ISMANDATORY,
                                resultSet_.getString(8));

                    if (resultSet_.getString(9) != null) {
                        attrsHt.put(CacheConstants.COLUMN_DATA_TYPE,
                                       resultSet_.getString(9));
                    }

                    if( isUserDefinedType(resultSet_.getString(9)) ) {
                        logger.finest("User Defined Type: "+ resultSet_.getString(9) +
                                      " xml_attr_type : " + resultSet_.getString(4));
                        // Attribute types are queued here without the notInList check used for
                        // tags.
                        complexTypes.add(resultSet_.getString(10) + nsSeperator + resultSet_.getString(4));
                    }

                    featureAttrsArr.add(attrsHt);

                    //Add column information of this feature type into featuretableColumnIndex
                    String table_nm = getFeatureTableName(ftName);
                    ArrayList ar1 =
                        (ArrayList)featuretableColumnIndex.get(table_nm);
                    if (ar1 == null) {
                        ar1 = new ArrayList();
                        featuretableColumnIndex.put(table_nm, ar1);
                    }
                    int seqNo = resultSet_.getInt(3);
                    ar1.add(resultSet_.getString(5));

                    //Put mandatory columns
                    ArrayList mandatoryCols =
                        (ArrayList)featuretableMandatoryAttrs.get(table_nm);
                    if(mandatoryCols == null) {
                        mandatoryCols = new ArrayList();
                        featuretableMandatoryAttrs.put(table_nm, mandatoryCols);
                    }

                    if(resultSet_.getString(8).equals("Y")) {
                        mandatoryCols.add(resultSet_.getString(5));
                    }
                }

            } finally {
                if (resultSet_ != null)
                    resultSet_.close();
                if (stmt != null)
                    stmt.close();
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
            }

            //Load feature type simple tag attribute information
            try {

                sql = " select featureTypeId, tagName, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory , dbTypeName, attrTypeNSUrl from " +
                      " mdsys.WFS_FeatureTypeSimpleTagAttrs$ " +
                      "order by featureTypeId, tagName, attrSeqNo ";

                stmt =
                        (OraclePreparedStatement)conn.prepareStatement(sql);
                logger.finest("DB Command : " + sql);
                resultSet_ = (OracleResultSet)stmt.executeQuery();

                while (resultSet_.next()) {

                    Hashtable tagsAttrsHt = new Hashtable();
                    int ftId = resultSet_.getInt(1);
                    String ftName =
                        (String)ftNameIds.get(new Integer(ftId));
                    String tagNsUrl = getNsUrlSegment(ftName);
                    // The tag namespace is always taken from the feature type name. The list key
                    // is ftName + FIELD_SEP + nsUrl + NS_SEP + tagName.
                    String tagNameTmp = tagNsUrl + nsSeperator + resultSet_.getString(2);
                    ArrayList featureTagsAttrsArr =
                        (ArrayList)featureTypeTagAttrs.get(ftName +
                                   CacheConstants.FIELD_SEP + tagNameTmp);
                    if (featureTagsAttrsArr == null) {
                        featureTagsAttrsArr = new ArrayList();
                        featureTypeTagAttrs.put(ftName +
                                CacheConstants.FIELD_SEP + tagNameTmp,featureTagsAttrsArr);
                    }

                    tagsAttrsHt.put(CacheConstants.FEATURETYPEID,
                                    new Integer(ftId));
                    tagsAttrsHt.put(CacheConstants.TAGNAME,
                                    resultSet_.getString (2));
                    tagsAttrsHt.put(CacheConstants.TAGNAMENSURL,
                                                     tagNsUrl);
                    tagsAttrsHt.put(CacheConstants.ATTRNAME,
                                    resultSet_.getString (3));
                    tagsAttrsHt.put(CacheConstants.ATTRSEQNO,
                                    new Integer(resultSet_.getInt (4)));
                    tagsAttrsHt.put(CacheConstants.ATTRTYPE,
                                    resultSet_.getString(5));
                    tagsAttrsHt.put(CacheConstants.ATTRTYPENSURL, resultSet_.getString(11));
                    tagsAttrsHt.put(CacheConstants.COLUMNNAME,
                                    resultSet_.getString(6));
                    tagsAttrsHt.put(CacheConstants.ISNULLABLE,
                                    resultSet_.getString(7));
                    tagsAttrsHt.put(CacheConstants.DATALENGTH,
                                    new Integer(resultSet_.getInt(8)));
                    tagsAttrsHt.put(CacheConstants.ISMANDATORY,
                                    resultSet_.getString(9));

                    if (resultSet_.getString(10) != null) {
                        tagsAttrsHt.put(CacheConstants.COLUMN_DATA_TYPE,
                                       resultSet_.getString(10));
                    }

                    if( isUserDefinedType(resultSet_.getString(10)) ) {
                        logger.finest("User Defined Type: "+ resultSet_.getString(10) +
                                      " xml_attr_type : " + resultSet_.getString(5));

                        if(notInList(complexTypesHt, resultSet_.getString(11) + nsSeperator +
                                                          resultSet_.getString(5)))
                            complexTypes.add(resultSet_.getString(11) + nsSeperator + resultSet_.getString(5));
                    }

                    featureTagsAttrsArr.add(tagsAttrsHt);

                    //Add column information of this feature type into featuretableColumnIndex
                    String table_nm = getFeatureTableName(ftName);
                    ArrayList ar1 =
                        (ArrayList)featuretableColumnIndex.get(table_nm);
                    if (ar1 == null) {
                        ar1 = new ArrayList();
                        featuretableColumnIndex.put(table_nm, ar1);
                    }
                    int seqNo = resultSet_.getInt(4);
                    ar1.add(resultSet_.getString(6));

                    //Put mandatory columns
                    ArrayList mandatoryCols =
                        (ArrayList)featuretableMandatoryAttrs.get(table_nm);
                    if(mandatoryCols == null) {
                        mandatoryCols = new ArrayList();
                        featuretableMandatoryAttrs.put(table_nm, mandatoryCols);
                    }

                    // Mandatory simple tag attribute columns are added to the same
                    // featuretableMandatoryAttrs list as plain attributes.
                    if(resultSet_.getString(9).equals("Y")) {
                        mandatoryCols.add(resultSet_.getString(6));
                    }
                }

            } finally {
                if (resultSet_ != null)
                    resultSet_.close();
                if (stmt != null)
                    stmt.close();
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
            }

            // Work queue for a breadth-first walk of user-defined types. queueIndex stays 0, so
            // the head is always read and then removed by removeElementAt(0) after the tag query.
            // Nested types found in either query are appended, and the loop ends only when the
            // vector is empty.
            int queueIndex = 0;
            //Queue Algorithm: Breadth First Search
            while(complexTypes.size() != 0) {
                // Get the first element
                String complexType = (String)complexTypes.get(queueIndex);
                String complexTypeNsUrl = null;
                String complexTypeName = null;

                // search all columns with this complex type
                try {
                    sql = " select XML_TYPETAGNAME, XML_TYPETAGSEQNO," +
                          "    XML_TYPETAGTYPE, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH, xml_typenameNsUrl, xml_typetagtypeNsUrl, db_ArrType, isArrayType, arrLength from mdsys.WFS_FeatureTypeComplexTags$" +
                          " where xml_typenameNsUrl = ? and XML_TYPENAME = ?" +
                          " order by XML_TYPETAGSEQNO ";
                     stmt =
                            (OraclePreparedStatement)conn.prepareStatement
                            (sql);

                    // Splits the queued key back into the namespace URL and type name bound as the
                    // two query parameters.
                    complexTypeNsUrl = getNsUrlSegment(complexType);
                    complexTypeName = getNameSegment (complexType);

                    stmt.setString(1, complexTypeNsUrl);
                    stmt.setString(2, complexTypeName);
                    logger.finest("DB Command : " + sql);
                    logger.finest("Parameter 1 : " + complexTypeNsUrl);
                    logger.finest("Parameter 2 : " + complexTypeName);
                    resultSet_ = (OracleResultSet)stmt.executeQuery();

                    while (resultSet_.next()) {

                        // A complex type with no rows in WFS_FeatureTypeComplexTags$ gets no
                        // featureTypeComplexTags entry.
                        ArrayList complexTypeArr =
                            (ArrayList)featureTypeComplexTags.get(complexType);
                        if (complexTypeArr == null) {
                            complexTypeArr = new ArrayList();
                            featureTypeComplexTags.put(complexType,
                                                            complexTypeArr);
                        }

                        Hashtable tagsHt = new Hashtable();
                        tagsHt.put(CacheConstants.XML_TYPEATTRNAME,
                                   resultSet_.getString(1));
                        tagsHt.put(CacheConstants.XML_TYPEATTRNAMENSURL,
                                                          resultSet_.getString(8));
                        tagsHt.put(CacheConstants.ATTRSEQNO,
                                   new Integer(resultSet_.getInt(2)));
                        tagsHt.put(CacheConstants.XML_TYPEATTRTYPE,
                                       resultSet_.getString(3));
                        tagsHt.put(CacheConstants.XML_TYPEATTRTYPENSURL,
                                   resultSet_.getString(9));

                        if (resultSet_.getString(4) != null) {
                            tagsHt.put(CacheConstants.DB_ATTRNAME,
                                           resultSet_.getString(4));
                        }

                        if (resultSet_.getString(5) != null) {
                            tagsHt.put(CacheConstants.DB_ATTRTYPE,
                                           resultSet_.getString(5));
                        }

                        if (resultSet_.getString(6) != null) {
                            tagsHt.put(CacheConstants.ISNULLABLE,
                                           resultSet_.getString(6));
                        }

                        tagsHt.put(CacheConstants.DATALENGTH,
                                       new Integer(resultSet_.getInt(7)));

                        if (resultSet_.getString(10) != null)
                            tagsHt.put(CacheConstants.DBARRTYPE,
                                           resultSet_.getString(10));
                        if (resultSet_.getString(11) != null)
                            tagsHt.put(CacheConstants.ISARRAYTYPE,
                                           resultSet_.getString(11));

                        tagsHt.put(CacheConstants.ARRAYLENGTH,
                                        new Integer(resultSet_.getInt(12)));


                        // A nested user-defined tag type is queued, so its definition is loaded in
                        // a later pass of the loop.
                        if ((isUserDefinedType(resultSet_.getString(5))) &&
                            notInList(complexTypesHt,
                                              resultSet_.getString(9) +
                                              nsSeperator +
                                              resultSet_.getString(3))) {
                            complexTypes.add(resultSet_.getString(9) +
                                             nsSeperator +
                                             resultSet_.getString(3));

                        }

                        complexTypeArr.add(tagsHt);
                    }
                    // The head is dequeued before the attribute query below runs. That query still
                    // uses the local complexType, so dequeuing here does not lose the key. If the
                    // tag query throws, the exception leaves the loop with the item still queued.
                    complexTypes.removeElementAt(queueIndex);

                } finally {
                    if (resultSet_ != null)
                        resultSet_.close();
                    if (stmt != null)
                        stmt.close();
                    WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
                }

                try {

                    sql =
                            " select XML_TYPETAGNAME, attrName, attrSEQNO," +
                            "    attrType, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH , attrTypeNSUrl from mdsys.WFS_FtTypeComplexTagAttrs$" +
                            " where xml_typenameNsUrl = ? and XML_TYPENAME = ?" +
                            " order by XML_TYPETAGNAME, attrSeqno ";

                    stmt =
                            (OraclePreparedStatement)conn.prepareStatement(sql);

                    complexTypeNsUrl = getNsUrlSegment(complexType);
                    complexTypeName = getNameSegment (complexType);

                    stmt.setString(1, complexTypeNsUrl);
                    stmt.setString(2, complexTypeName);
                    logger.finest(sql);
                    logger.finest("Parameter 1 : " + complexTypeNsUrl);
                    logger.finest("Parameter 2 : " + complexTypeName);

                    resultSet_ = (OracleResultSet)stmt.executeQuery();

                    while (resultSet_.next()) {
                        ArrayList complexAttrTypeArr = null;
                        String cpNameTmp = null;
                        // A null XML_TYPETAGNAME marks attributes of the complex type itself.
                        // These are stored under complexType + FIELD_SEP with no tag part.
                        // Otherwise the key also carries the tag name, qualified by the complex
                        // type's namespace.
                        if (resultSet_.getString(1) != null) {
                            cpNameTmp = complexTypeNsUrl + nsSeperator + resultSet_.getString(1);
                            complexAttrTypeArr =
                                (ArrayList)featureTypeComplexTagAttrs.get(complexType +
                                        CacheConstants.FIELD_SEP + cpNameTmp);
                        } else {
                            complexAttrTypeArr =
                                (ArrayList)featureTypeComplexTagAttrs.get(complexType +
                                 CacheConstants.FIELD_SEP);
                        }

                        if (complexAttrTypeArr == null) {
                            complexAttrTypeArr = new ArrayList();
                            if (resultSet_.getString(1) != null) {
                            featureTypeComplexTagAttrs.put(complexType +
                                                           CacheConstants.FIELD_SEP +
                                                           cpNameTmp,
                                                           complexAttrTypeArr);
                            } else {
                                featureTypeComplexTagAttrs.put(complexType +
                                                               CacheConstants.FIELD_SEP,
                                                               complexAttrTypeArr);
                            }
                        }

                        Hashtable tagsHt = new Hashtable();
                        tagsHt.put(CacheConstants.XML_TYPEATTRNAME,
                                   resultSet_.getString(2));
                        tagsHt.put(CacheConstants.XML_TYPENAMENSURL,
                                                          complexTypeNsUrl);
                        tagsHt.put(CacheConstants.ATTRSEQNO,
                                   new Integer(resultSet_.getInt(3)));
                        tagsHt.put(CacheConstants.XML_TYPEATTRTYPE,
                                   resultSet_.getString(4));
                        tagsHt.put(CacheConstants.XML_TYPEATTRTYPENSURL,
                                   resultSet_.getString(9));
                        tagsHt.put(CacheConstants.DB_ATTRNAME,
                                       resultSet_.getString(5));
                        tagsHt.put(CacheConstants.DB_ATTRTYPE,
                                       resultSet_.getString(6));
                        tagsHt.put(CacheConstants.ISNULLABLE,
                                       resultSet_.getString(7));
                        tagsHt.put(CacheConstants.DATALENGTH,
                                       new Integer(resultSet_.getInt(8)));

                        // Attribute types that are themselves user-defined are queued the same way
                        // as nested tag types.
                        if ((isUserDefinedType(resultSet_.getString(6))) &&
                            notInList(complexTypesHt,
                                              resultSet_.getString(9) +
                                              nsSeperator +
                                              resultSet_.getString(4)))
                            complexTypes.add(resultSet_.getString(9) +
                                             nsSeperator +
                                             resultSet_.getString(4));

                        complexAttrTypeArr.add(tagsHt);
                    }

                } finally {
                    if (resultSet_ != null)
                        resultSet_.close();
                    if (stmt != null)
                        stmt.close();
                    WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
                }
            }

            // Loads the collection type to package mapping after all complex types have been
            // resolved.
            try {
                sql =
                        " select ARRTYPENAME, PACKAGENAME from MDSYS.WFS_PROC_MAP$";
                stmt =
                        (OraclePreparedStatement)conn.prepareStatement(sql);
                logger.finest("DB Command " + " :" + sql);
                resultSet_ = (OracleResultSet)stmt.executeQuery();
                while (resultSet_.next()) {
                    // Collection type to package mapping

                    String sdoGeomTypeName = resultSet_.getString(1);
                    String packageName_tmp = resultSet_.getString(2);

                    // The package name is validated against the object name length limit before it
                    // is cached.
                    packageName_tmp =
                            Util.checkSQLName(packageName_tmp, CacheConstants.ObjNameMaxLen);

                    // Maps a collection (array) type name to the package name read with it.
                    wfsCollectionTypePackageMap.put(sdoGeomTypeName,
                            packageName_tmp);
                }

            } finally {
                if (resultSet_ != null)
                    resultSet_.close();
                if (stmt != null)
                    stmt.close();
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
            }

            // The XML column metadata, capabilities and SRS loads run after all feature type, tag
            // and type caches are filled.
            loadXMLColMetadata(conn);
            loadWFSCapabilities(conn);
            loadWFSSrs(conn);

            //Populate the geodetic axis order only when configured
            int considerCoordAxisSeqOrdering = 0;
            String str_CoordAxisSeqOrdering =
                WSProperties.getProperty(WFSConstants.GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING);
            logger.finest("CacheManager.loadWFSMetaData " + "considerCoordAxisSeqOrdering: " +
                          str_CoordAxisSeqOrdering);
            // Integer.parseInt throws NumberFormatException if the property is absent (null) or
            // not an integer. That unchecked exception escapes this method after the finally
            // unlocks. Only the value 1 enables the geodetic axis-order load; for example, "0" or
            // "2" skip it.
            considerCoordAxisSeqOrdering =
                    Integer.parseInt(str_CoordAxisSeqOrdering);
            if (considerCoordAxisSeqOrdering == 1) {
                populateAxisOrderGeodetic(conn);
            }

        } finally {
            // Runs on every exit from the try, including SQL, XML and NumberFormatException
            // failures, so a held writer lock is always released.
            if (LockMDTables)
                writerMDUnLock();
        }
        logger.finest("Exit loadWFSMetaData(...)");
    }

   /**
    * Loads the WFS metadata into memory, always doing a fresh read.
    */
   public void loadWFSMetaData(
      Connection connection,
      String namespaceUrl,
      String featureTypeName)
      throws SQLException,
             XSLException
   {  
      loadWFSMetaData(
         connection, namespaceUrl, featureTypeName, true);
   }

   /**
    * Reads the capabilities documents and their timestamps, keyed by version
    * (defaulting to 1.1.0 when no version is stored).
    */
   public void loadWFSCapabilities(Connection connection)
      throws SQLException,
             XSLException,
             IOException
   {
      OraclePreparedStatement sqlstmt = null;
      OracleResultSet rset = null;
      XMLDocument dtdList = null;
      Timestamp curTime = null;
      String curCaps = "1.1.0";
      String sql=null;

      try
      {
         sql = "select * from MDSYS.WFS_CapabilitiesInfo$";
         sqlstmt =
            (OraclePreparedStatement)
            connection.prepareStatement(sql);
         logger.finest(" DB Command : " + sql);
         rset = (OracleResultSet) sqlstmt.executeQuery();

         while(rset.next())
         {
            // A row with a null timestamp keeps the previous row's timestamp, because curTime is
            // not reset per row.
            if(rset.getTimestamp(1)!=null)
            {   
               curTime = rset.getTimestamp(1);
            }
            if(rset.getOPAQUE(2)!=null)
            {   
                   
               XMLType xmlTypeObj = 
                  XMLType.createXML(rset.getOPAQUE(2));
               dtdList = (XMLDocument)xmlTypeObj.getDocument();
               if(dtdList.cloneNode(true)==null)
                  logger.finest("docInstanceTmpl.cloneNode(true) is null");
               else
                  logger.finest("docInstanceTmpl.cloneNode(true) is NOT null");
            }
            else
            {
               dtdList = null;
            }
 
            if(rset.getString(3) !=null)
               curCaps = rset.getString(3);
            else
            {
               // Reset on every row so a row without a stored version is filed under 1.1.0, not
               // under the previous row's version.
               curCaps = "1.1.0";
            }
            // A later row for the same version replaces an earlier one.
            capabilitiesInfo.put (curCaps, dtdList);
            capabilitiesUpdateTS.put(curCaps, curTime);
         }
      }
      finally
      {
         if(rset != null)
         {
            rset.close();
         }
         if(sqlstmt != null)
         {
            sqlstmt.close();
         }
         // Runs even when the query fails; sql is already set by then.
         WFSUtil.clearPreparedCallableStatementsfromWLS(connection,sql,true);
      }
   }

   /**
    * Fills the caller's tables with GET and POST URLs keyed by request type name; a repeated name
    * keeps the last row read.
    */
   public void populateRequestTypeUrls(
      Connection connection,  Hashtable htGetUrls, Hashtable htPostUrls)
      throws SQLException
   {
      OraclePreparedStatement sqlstmt = null;
      OracleResultSet rset = null;
      String sql = null;
   
      try
      {
         sql = " select requestTypeName, getUrl, postUrl " +
               "from MDSYS.WFS_RequestTypes$ ";
      
         sqlstmt = (OraclePreparedStatement)
                       connection.prepareStatement(sql);
         logger.finest("DB Command : " + sql);
         rset = (OracleResultSet) sqlstmt.executeQuery();
         String requestTypeName = null;
         String strGetUrl = null;
         String strPostUrl = null;
         while (rset.next())
         {
            requestTypeName = rset.getString(1);
            strGetUrl = rset.getString(2);
            strPostUrl = rset.getString(3);

            htGetUrls.put(requestTypeName, strGetUrl);
            htPostUrls.put(requestTypeName, strPostUrl);
         }
      }
      finally
      {
         if (rset != null)
         {
            rset.close();
         }
         if (sqlstmt != null)
         {
            sqlstmt.close();
         }
         WFSUtil.clearPreparedCallableStatementsfromWLS(connection,sql,true);
      }
   }

   public void setCapabilitiesInfo(
      XMLDocument dtdList,
      String curCaps)
   {
      capabilitiesInfo.put
         (curCaps, dtdList);
   }

   public XMLDocument getCapabilitiesInfo(
      String curCaps)
   {
      return (XMLDocument) 
               capabilitiesInfo.get(curCaps);
   }


   boolean startsWithTypeRootElement(String value, String typeRootElem)
   {
      // The match must start at index 0 and include the separator, so a longer element name that
      // merely begins with typeRootElem does not count.
      if (
          value.indexOf(typeRootElem+CacheConstants.SPATIALPATHELEMSEP) == 0
         )
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   String trimTypeRootElementPrefix(String value, String typeRootElem)
   {
      // Only the prefix length is used, not its text, so value should already have passed
      // startsWithTypeRootElement. For example, with a one-character separator and typeRootElem
      // "Road", len is 5.
      int len = (typeRootElem+
                   CacheConstants.SPATIALPATHELEMSEP).length();
      // A value shorter than the prefix comes back unchanged rather than failing in substring.
      if (value.length() < len)
         return value; 

      return value.substring(len);
   }

    /* Loads the metadata mapping for a single feature type. */
    public void loadWFSMetaData(Connection con, String namespaceUrl, String featureTypeName, boolean writerlock)
        throws SQLException, XSLException {


        // When writerlock is set, the metadata writer lock covers every query below. It is
        // released in the finally block of the proc map query at the end of this method.
        if (writerlock)
            writerMDLock();

        logger.finest("before prepareStatemt: ");
        // Later loops turn each row's featureTypeId into a name through this map. Hashtable.get
        // returns null for an id missing from it.
        Hashtable ftIdNameMap = getFtIdNameMap();

        OracleResultSet rs = null;
        OraclePreparedStatement pstmt = null;
        String sqlString = null;

        try {

            // Fetches the XSD of the requested feature type and stores it in ftXSDHt keyed by
            // ftXSDRefId. A row whose ftDef is null is skipped and leaves any earlier entry for
            // that id in place.
            sqlString = " select ftXSDRefId, ftDef from mdsys.WFS_ftXSDInfo$ where ftXSDRefId in " +
                    "(select t.ftXSDRefId from mdsys.WFS_FeatureType$ t where t.featureTypeName = ? and t.namespaceUrl = ?)";

            pstmt = (OraclePreparedStatement)con.prepareStatement(sqlString);

            pstmt.setString(1, featureTypeName);
            pstmt.setString(2, namespaceUrl);
            logger.finest("DB Command : " + sqlString);
            logger.finest("Parameter 1: " + featureTypeName);
            logger.finest("Parameter 1: " + namespaceUrl);

            rs = (OracleResultSet)pstmt.executeQuery();

            oracle.sql.OPAQUE xDoc = null;
            String ftName = null;
            Document dTree = null;

            while (rs.next()) {

                ftName = rs.getString(1); // ftXSDRefId

                if ((xDoc = rs.getOPAQUE(2)) != null) {

                    dTree =
                            ((XMLType)XMLType.createXML(xDoc)).getDocument();
                    ftXSDHt.put(ftName, dTree);
                }

            }
        } catch (Exception e) {
            if (writerlock)
                writerMDUnLock();
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
            // Runs even when the query failed. sqlString is assigned before prepareStatement, so a
            // non-null string is always passed.
            WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                           sqlString, 
                                                           true); // Close caching statements.
        }


        ArrayList columnTypes = null;

        // Store only the required featureTypes.
        int currentFeatureTypeId = -1;
        // Java passes the int and the String by value, so one-element arrays act as out parameters
        // for selectFromWFS_FEATURETYPE. Slot 0 holds -1 and null until the call and is read back
        // right after it.
        int[] currentFeatureTypeIdWrapper = new int[1];
        currentFeatureTypeIdWrapper[0] = currentFeatureTypeId;
        String[] currentFeatureTypeNameWrapper = new String[1];
        currentFeatureTypeNameWrapper[0] = null;
        ArrayList params = new ArrayList(); // Prepare filter values.
        params.add(namespaceUrl);
        params.add(featureTypeName);
        selectFromWFS_FEATURETYPE(con, " where namespaceUrl = ? and featureTypeName = ? ", params, 
                                  null, currentFeatureTypeIdWrapper, currentFeatureTypeNameWrapper, 
                                  ftIdNameMap);
        // Retrieve id and feature type name set by the call above.
        currentFeatureTypeId = currentFeatureTypeIdWrapper[0];
        // From here on featureTypeName holds the name read back, not the argument, and the caches
        // below are keyed by it. If nothing is written back, the id stays -1, the name stays null,
        // and the later queries are bound to -1.
        featureTypeName = currentFeatureTypeNameWrapper[0];

        ArrayList ftNames = new ArrayList();
        ftNames.add(featureTypeName);
        // Called before the loop below, which reads featureTypeTable and featureTypeTableMap.
        loadSDOMetadata(con, ftNames);


        // Stores the list of tables to Visit.
        Hashtable tablesToVisit = featureTypeTable;

        Enumeration enAll = tablesToVisit.keys();
        String ftnameTemp = null;
        String tableNameTemp = null;

        while (enAll.hasMoreElements()) {
            ftnameTemp = (String)enAll.nextElement();
            tableNameTemp = (String)featureTypeTableMap.get(ftnameTemp);


            ArrayList colNames =
                getFtKeyColName(ftnameTemp); // Returns the list of key column names of the feature type.

            // Builds the select list. For the key columns ID and VER the result is " ID, VER".
            String keycolsString = "";

            for (int itr_index = 0; itr_index < colNames.size(); itr_index++) {
                if (itr_index < colNames.size() - 1)
                    keycolsString += " " + (String)colNames.get(itr_index) + ",";
                else
                    keycolsString += " " + (String)colNames.get(itr_index);
            }


            String quotedColName;


            try {
                // The table name cannot be a bind parameter. It is passed through
                // Util.checkSQLName with the length limit before it is concatenated into the SQL.
                quotedColName =
                        Util.checkSQLName(tableNameTemp, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);

                // rownum = 1 limits the query to at most one row. Only the result set metadata is
                // read, and it is available even when the table is empty.
                sqlString = " select " + keycolsString + " from " + quotedColName + " where rownum = 1";
                pstmt = (OraclePreparedStatement)con.prepareStatement(sqlString);
                logger.finest(sqlString);
                rs = (OracleResultSet)pstmt.executeQuery();

                // Get the primary key type.

                ResultSetMetaData rsmd = rs.getMetaData();
                columnTypes = new ArrayList();

                // JDBC column indexes start at 1, hence itr_k + 1. The select lists the key
                // columns in colNames order, so columnTypes matches colNames index for index. Key
                // columns ID and VER give the types of columns 1 and 2.
                for (int itr_k = 0; itr_k < colNames.size(); itr_k++)
                    columnTypes.add(new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(rsmd.getColumnTypeName(itr_k +
                                                                                                                  1))));

            }
            finally {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                               sqlString, 
                                                               true); // Close cached statement
            }


            // Stored per feature type name, in the same order as the key columns from
            // getFtKeyColName.
            ftPrimaryKeyType.put(ftnameTemp, columnTypes);

        }


        loadAllColNames(con);


        // Populate Tags, attrs for the Featuretypes obtained.
        OracleResultSet rs2 = null, rs3 = null, rs4 = null, rs5 = null; // Tags, Attrs, Complex Tags, Complex Attrs.
        OraclePreparedStatement cs2 = null, cs3 = null, cs4 = null, cs5 = null; // Tags, Attrs, Complex Tags, Complex Attrs.
        String ftname = featureTypeName;
        String sqlString2 = null, sqlString3 = null, sqlString4 = null, sqlString5 = null; // Tags, Attrs, Complex Tags, Complex Attrs.
        Vector typesToVisit = null;
        Hashtable usertypesVisited = null;

        typesToVisit = new Vector();
        usertypesVisited = new Hashtable();
        try {
            sqlString2 =
                    " select featureTypeId, tagName, tagSeqNo, tagType, columnName, isNullable, dataLength, isMandatory , dbTypeName, tagTypeNSUrl from  " +
                    "mdsys.WFS_FeatureTypeTags$ where featureTypeId = ? order by featureTypeId, tagSeqNo ";
            cs2 = (OraclePreparedStatement)con.prepareStatement(sqlString2);
            cs2.setInt(1, currentFeatureTypeId);
            logger.finest("DB Command : " + sqlString2);
            logger.finest("Parameter 1 : " + currentFeatureTypeId);
            rs2 = (OracleResultSet)cs2.executeQuery();


            Hashtable tagAttrHash = null;

            featureTypeTags.remove(ftname);
            while (rs2.next()) {
                tagAttrHash = new Hashtable();
                currentFeatureTypeId = rs2.getInt(1);
                ftname = (String)ftIdNameMap.get(new Integer(currentFeatureTypeId));


                String ftNamespaceUrl = getNsUrlSegment(ftname);


                // Cache column names.
                String ftname_columnType = null;
                Hashtable columnTypeHash = null;
                ftname_columnType = ftname;
                columnTypeHash = (Hashtable)featureTypeAttrMap.get(ftname_columnType);

                // Add the columnName/tagName to the featureTypeAttr Table.
                if (columnTypeHash == null) {
                    columnTypeHash = new Hashtable();
                    featureTypeAttrMap.put(ftname_columnType, columnTypeHash);
                }
                // Hashtable rejects null keys and values, so a tag row with a null tagName or
                // columnName throws NullPointerException here. This map holds tagName to
                // columnName, and only tags are added to it in this method.
                columnTypeHash.put(rs2.getString(2), rs2.getString(5));

                logger.finest("ftName:" + ftname);

                ArrayList tagRows = (ArrayList)featureTypeTags.get(ftname);

                if (tagRows == null) {
                    tagRows = new ArrayList();
                    featureTypeTags.put(ftname, tagRows);
                }

                // For Each  tag, create a Hashtable.
                tagAttrHash = new Hashtable();
                tagRows.add(tagAttrHash);

                // Every value put without a null check must be non-null, because Hashtable.put
                // throws NullPointerException on null. This covers the name, type, type namespace,
                // column, isNullable and isMandatory. Only dbTypeName is guarded below.
                tagAttrHash.put(CacheConstants.FEATURETYPEID, new Integer(currentFeatureTypeId)); // featureTypeId
                tagAttrHash.put(CacheConstants.ATTRNAME, rs2.getString(2));
                tagAttrHash.put(CacheConstants.ATTRNAMENSURL, ftNamespaceUrl);
                tagAttrHash.put(CacheConstants.ATTRSEQNO, new Integer(rs2.getInt(3))); // attrSeqNo
                tagAttrHash.put(CacheConstants.ATTRTYPE, rs2.getString(4)); // attrType
                tagAttrHash.put(CacheConstants.ATTRTYPENSURL, rs2.getString(10)); // attrTypeNSUrl
                tagAttrHash.put(CacheConstants.COLUMNNAME, rs2.getString(5)); // columnName
                tagAttrHash.put(CacheConstants.ISNULLABLE, rs2.getString(6)); // isNullable
                tagAttrHash.put(CacheConstants.DATALENGTH, new Integer(rs2.getInt(7))); // dataLength
                tagAttrHash.put(CacheConstants.ISMANDATORY, rs2.getString(8)); // isMandatory

                // Store the data type of the column.
                if (rs2.getString(9) != null)
                    tagAttrHash.put(CacheConstants.COLUMN_DATA_TYPE, rs2.getString(9));

                if (isUserDefinedType(rs2.getString(9)))
                {
                    logger.finest("User Defined Type: " + rs2.getString(9) + " xml_attr_type : " + rs2.getString(4));

                    // Add if not visiting already.
                    if (notInList(usertypesVisited, rs2.getString(10) + CacheConstants.NS_SEP + rs2.getString(4)))
                        typesToVisit.add(rs2.getString(10) + CacheConstants.NS_SEP + rs2.getString(4));

                } // endif
                // Insert the tag and attributes in order of index.
                String fTableName_Index = getFeatureTableName(ftname);

                // Tags, then attributes, then simple tag attributes each append a column name to
                // this per-table list, so the order of the three query blocks fixes the column
                // positions. Moving a block shifts every later index. Within a block, columns are
                // appended in that query's ORDER BY order: tagSeqNo, attrSeqNo, or tagName then
                // attrSeqNo.
                ArrayList featureTypeAttrCols = (ArrayList)featuretableColumnIndex.get(fTableName_Index);
                if (featureTypeAttrCols == null) {
                    featureTypeAttrCols = new ArrayList();
                    featuretableColumnIndex.put(fTableName_Index, featureTypeAttrCols);
                }

                int posIndex = rs2.getInt(3);
                featureTypeAttrCols.add(rs2.getString(5));


                // Add Mandatory Tags.
                ArrayList fTableNameList = (ArrayList)featuretableMandatoryTags.get(fTableName_Index);
                if (fTableNameList == null) {
                    fTableNameList = new ArrayList();
                    featuretableMandatoryTags.put(fTableName_Index, fTableNameList);
                }

                String isMandatory = rs2.getString(8);
                // Only the exact string Y marks a mandatory column; any other value leaves the
                // column out of the list. A null isMandatory never reaches this line, since the
                // Hashtable put above would already have thrown.
                if (isMandatory.equals("Y")) // Append to List
                {
                    fTableNameList.add(rs2.getString(5));
                }
            } // endwhile ... resultset rs2
        } finally {
            if (rs2 != null) {
                rs2.close();
            }
            if (cs2 != null) {
                cs2.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                           sqlString2, 
                                                           true); // Close
        }


        try {

            sqlString3 =
                    " select featureTypeId, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory , dbTypeName, attrTypeNSUrl from  " +
                    "mdsys.WFS_FeatureTypeAttrs$ where featureTypeId = ? order by featureTypeId, attrSeqNo ";
            cs3 = (OraclePreparedStatement)con.prepareStatement(sqlString3);
            // The tag loop may have reassigned currentFeatureTypeId, but only from rows filtered
            // on this same id, so the bound value is unchanged.
            cs3.setInt(1, currentFeatureTypeId);
            logger.finest("DB Command : " + sqlString3);
            logger.finest("Parameter 1: " + currentFeatureTypeId);
            rs3 = (OracleResultSet)cs3.executeQuery();


            Hashtable tagAttrHash2 = null;

            // ftname is whatever the tag loop left. That is the name mapped from the last tag
            // row's id, or the name read back from selectFromWFS_FEATURETYPE if there were no tag
            // rows.
            featureTypeAttrs.remove(ftname);
            while (rs3.next()) {
                tagAttrHash2 = new Hashtable();
                currentFeatureTypeId = rs3.getInt(1);
                ftname = (String)ftIdNameMap.get(new Integer(currentFeatureTypeId));


                ArrayList attrRows = (ArrayList)featureTypeAttrs.get(ftname);

                if (attrRows == null) {
                    attrRows = new ArrayList();
                    featureTypeAttrs.put(ftname, attrRows);
                }

                // For Each  attr, create a Hashtable.
                tagAttrHash2 = new Hashtable();
                attrRows.add(tagAttrHash2);

                tagAttrHash2.put(CacheConstants.FEATURETYPEID, new Integer(currentFeatureTypeId)); // featureTypeId
                tagAttrHash2.put(CacheConstants.ATTRNAME, rs3.getString(2));
                tagAttrHash2.put(CacheConstants.ATTRSEQNO, new Integer(rs3.getInt(3))); // attrSeqNo
                tagAttrHash2.put(CacheConstants.ATTRTYPE, rs3.getString(4)); // attrType
                tagAttrHash2.put(CacheConstants.ATTRTYPENSURL, rs3.getString(10)); // attrTypeNSUrl
                tagAttrHash2.put(CacheConstants.COLUMNNAME, rs3.getString(5)); // columnName
                tagAttrHash2.put(CacheConstants.ISNULLABLE, rs3.getString(6)); // isNullable
                tagAttrHash2.put(CacheConstants.DATALENGTH, new Integer(rs3.getInt(7))); // dataLength
                tagAttrHash2.put(CacheConstants.ISMANDATORY, rs3.getString(8)); // isMandatory

                // Store the data type of the column.
                if (rs3.getString(9) != null)
                    tagAttrHash2.put(CacheConstants.COLUMN_DATA_TYPE, rs3.getString(9)); //getString(9) is DBTYPENAME. 

                if (isUserDefinedType(rs3.getString(9)))

                {
                    logger.finest("User Defined Type: " + rs3.getString(9) + " xml_attr_type : " + rs3.getString(4));

                    // Add in any case, since it is not part of a tag.
                    typesToVisit.add(rs3.getString(10) + CacheConstants.NS_SEP + rs3.getString(4));
                } // endif

                // Insert the attribute at the correct index.

                String fTableName_Index = getFeatureTableName(ftname);
                ArrayList featureTypeAttrCols = (ArrayList)featuretableColumnIndex.get(fTableName_Index);
                if (featureTypeAttrCols == null) {
                    featureTypeAttrCols = new ArrayList();
                    featuretableColumnIndex.put(fTableName_Index, featureTypeAttrCols);
                }


                int posIndex = rs3.getInt(3);
                featureTypeAttrCols.add(rs3.getString(5));


                // Add Mandatory Attrs.
                ArrayList fTableNameList = (ArrayList)featuretableMandatoryAttrs.get(fTableName_Index);
                if (fTableNameList == null) {
                    fTableNameList = new ArrayList();
                    featuretableMandatoryAttrs.put(fTableName_Index, fTableNameList);
                }

                String isMandatory = rs3.getString(8);
                if (isMandatory.equals("Y")) {
                    fTableNameList.add(rs3.getString(5));
                } // Append to List
            } // endwhile ... resultset rs3

        } finally {
            if (rs3 != null) {
                rs3.close();
            }
            if (cs3 != null) {
                cs3.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                           sqlString3, 
                                                           true); // Close statement if cached.
        }

        // Populate simple tag attrs, then complex tags, attrs.

        try {


            sqlString4 =
                    " select featureTypeId, tagName, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory , dbTypeName, attrTypeNSUrl from  " +
                    "mdsys.WFS_FeatureTypeSimpleTagAttrs$ where featureTypeId = ? order by featureTypeId, tagName, attrSeqNo ";
            cs4 = (OraclePreparedStatement)con.prepareStatement(sqlString4);
            cs4.setInt(1, currentFeatureTypeId);
            logger.finest("DB Command : " + sqlString4);
            logger.finest("Parameter 1 : " + currentFeatureTypeId);
            rs4 = (OracleResultSet)cs4.executeQuery();

            Hashtable tagAttrHash3 = null;
            // tempHash records which feature type and tag keys were already cleared during this
            // call. The first row for a key drops the list from an earlier load, and later rows
            // append to the fresh one. A key is ftname, FIELD_SEP, the namespace URL, NS_SEP, then
            // the tag name.
            Hashtable tempHash = new Hashtable();
            String fTableName_Index = null;

            while (rs4.next()) {
                tagAttrHash3 = new Hashtable();
                currentFeatureTypeId = rs4.getInt(1);
                ftname = (String)ftIdNameMap.get(new Integer(currentFeatureTypeId));

                String ftNamespaceUrl = getNsUrlSegment(ftname);

                // The tag's namespace is taken from the feature type name via getNsUrlSegment, not
                // from a column of this row.
                String tagNameNSUrl = ftNamespaceUrl + CacheConstants.NS_SEP + rs4.getString(2);

                if (tempHash.get(ftname + CacheConstants.FIELD_SEP + tagNameNSUrl) == null) {
                    tempHash.put(ftname + CacheConstants.FIELD_SEP + tagNameNSUrl, "1");
                    // Clear if not initialized. 
                    featureTypeTagAttrs.remove(ftname + CacheConstants.FIELD_SEP + tagNameNSUrl);
                }


                ArrayList attrRows = (ArrayList)featureTypeTagAttrs.get(ftname +
                                                                        CacheConstants.FIELD_SEP +
                                                                        tagNameNSUrl
                );

                if (attrRows == null) {
                    attrRows = new ArrayList();
                    featureTypeTagAttrs.put(ftname + CacheConstants.FIELD_SEP + tagNameNSUrl, attrRows);
                }

                // For Each  tag attr, create a Hashtable.
                tagAttrHash3 = new Hashtable();
                attrRows.add(tagAttrHash3);

                tagAttrHash3.put(CacheConstants.FEATURETYPEID, new Integer(currentFeatureTypeId)); // featureTypeId
                tagAttrHash3.put(CacheConstants.TAGNAME, rs4.getString(2));
                tagAttrHash3.put(CacheConstants.TAGNAMENSURL, ftNamespaceUrl);
                tagAttrHash3.put(CacheConstants.ATTRNAME, rs4.getString(3));
                tagAttrHash3.put(CacheConstants.ATTRSEQNO, new Integer(rs4.getInt(4))); // attrSeqNo
                tagAttrHash3.put(CacheConstants.ATTRTYPE, rs4.getString(5)); // attrType
                tagAttrHash3.put(CacheConstants.ATTRTYPENSURL, rs4.getString(11)); // attrTypeNSUrl
                tagAttrHash3.put(CacheConstants.COLUMNNAME, rs4.getString(6)); // columnName
                tagAttrHash3.put(CacheConstants.ISNULLABLE, rs4.getString(7)); // isNullable
                tagAttrHash3.put(CacheConstants.DATALENGTH, new Integer(rs4.getInt(8))); // dataLength
                tagAttrHash3.put(CacheConstants.ISMANDATORY, rs4.getString(9)); // isMandatory

                // Store the data type of the column.
                if (rs4.getString(10) != null)
                    tagAttrHash3.put(CacheConstants.COLUMN_DATA_TYPE, rs4.getString(10)); // DB TYPE NAME

                if (isUserDefinedType(rs4.getString(10)))
                {
                    logger.finest("User Defined Type: " + rs4.getString(10) + " xml_attr_type : " + rs4.getString(5));
                    if (notInList(usertypesVisited, rs4.getString(11) + CacheConstants.NS_SEP + rs4.getString(5)))
                        typesToVisit.add(rs4.getString(11) + CacheConstants.NS_SEP + rs4.getString(5));
                } // endif


                fTableName_Index = getFeatureTableName(ftname);
                ArrayList featureTypeAttrCols = (ArrayList)featuretableColumnIndex.get(fTableName_Index);
                if (featureTypeAttrCols == null) {
                    featureTypeAttrCols = new ArrayList();
                    featuretableColumnIndex.put(fTableName_Index, featureTypeAttrCols);
                }


                int posIndex = rs4.getInt(4);
                featureTypeAttrCols.add(rs4.getString(6));


                // Add Mandatory Attrs.
                ArrayList fTableNameList = (ArrayList)featuretableMandatoryAttrs.get(fTableName_Index);


                if (fTableNameList == null) {
                    fTableNameList = new ArrayList();
                    featuretableMandatoryAttrs.put(fTableName_Index, fTableNameList);
                }

                String isMandatory = rs4.getString(9);
                if (isMandatory.equals("Y")) {
                    fTableNameList.add(rs4.getString(6));
                } // Append to List

            } // endwhile ... resultset rs4.

        } finally {
            if (rs4 != null) {
                rs4.close();
            }
            if (cs4 != null) {
                cs4.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                           sqlString4, 
                                                           true); // Close statement if cached.
        }

        // Visit the user defined types; new ones found are appended to the list.
        while (typesToVisit.size() != 0) {

            // Both queries below process the head of the list, and it is removed only after both
            // finish, so types appended meanwhile wait their turn. Entries have the form namespace
            // URL + NS_SEP + type name, which getNsUrlSegment and getNameSegment split apart
            // again.
            String currtypeName = (String)typesToVisit.get(0);
            try {
                sqlString5 =
                        " select XML_TYPETAGNAME, XML_TYPETAGSEQNO,    XML_TYPETAGTYPE, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH, xml_typenameNsUrl, xml_typetagtypeNsUrl, db_ArrType, isArrayType, arrLength from " +
                        "mdsys.WFS_FeatureTypeComplexTags$ where xml_typenameNsUrl = ? and XML_TYPENAME = ? order by XML_TYPETAGSEQNO ";

                cs5 = (OraclePreparedStatement)con.prepareStatement(sqlString5);
                // Call Method to get pure name;

                String typename = getNsUrlSegment(currtypeName);
                String local_typename = getNameSegment(currtypeName);
                cs5.setString(1, typename);
                cs5.setString(2, local_typename);
                logger.finest("DB Command :" + sqlString5);
                logger.finest("Parameter 1 : " + typename);
                logger.finest("Parameter 2 : " + local_typename);

                rs5 = (OracleResultSet)cs5.executeQuery();


                Hashtable tagAttrHash4 = null;
                // currtypeName is the same for every row of this visit, so the old list is cleared
                // once and then appended to.
                Hashtable tempHash2 = new Hashtable();

                while (rs5.next()) {
                    tagAttrHash4 = new Hashtable();

                    // The list is cleared on the first row of this visit. A type whose query
                    // returns no rows keeps any list stored by an earlier load.
                    if (tempHash2.get(currtypeName) == null) {
                        tempHash2.put(currtypeName, "1");
                        // Clear if not initialized. 
                        featureTypeComplexTags.remove(currtypeName);
                    }


                    ArrayList attrRows = (ArrayList)featureTypeComplexTags.get(currtypeName);


                    if (attrRows == null) {
                        attrRows = new ArrayList();
                        featureTypeComplexTags.put(currtypeName, attrRows);
                    }

                    // For Each  tag, create a Hashtable.
                    tagAttrHash4 = new Hashtable();
                    attrRows.add(tagAttrHash4);

                    tagAttrHash4.put(CacheConstants.XML_TYPEATTRNAME, rs5.getString(1));
                    // get NSurl from rs5.(8).
                    tagAttrHash4.put(CacheConstants.XML_TYPEATTRNAMENSURL, rs5.getString(8));

                    tagAttrHash4.put(CacheConstants.ATTRSEQNO, new Integer(rs5.getInt(2)));
                    tagAttrHash4.put(CacheConstants.XML_TYPEATTRTYPE, rs5.getString(3));
                    tagAttrHash4.put(CacheConstants.XML_TYPEATTRTYPENSURL, rs5.getString(9));

                    // These columns may be null;

                    if (rs5.getString(4) != null)
                        tagAttrHash4.put(CacheConstants.DB_ATTRNAME, rs5.getString(4));


                    if (rs5.getString(5) != null)
                        tagAttrHash4.put(CacheConstants.DB_ATTRTYPE, rs5.getString(5));

                    if (rs5.getString(6) != null)
                        tagAttrHash4.put(CacheConstants.ISNULLABLE, rs5.getString(6));

                    // getInt returns 0 for SQL NULL, so a missing data length is cached as 0. The
                    // same holds for ARRAYLENGTH below.
                    tagAttrHash4.put(CacheConstants.DATALENGTH, new Integer(rs5.getInt(7)));

                    // If non null, add the array info.
                    if (rs5.getString(10) != null) {
                        tagAttrHash4.put(CacheConstants.DBARRTYPE, rs5.getString(10));
                    }
                    if (rs5.getString(11) != null) {
                        tagAttrHash4.put(CacheConstants.ISARRAYTYPE, rs5.getString(11));
                    }
                    tagAttrHash4.put(CacheConstants.ARRAYLENGTH, new Integer(rs5.getInt(12)));


                    // Add to the typeToVisit.
                    if (isUserDefinedType(rs5.getString(5)))
                    {
                        // Check if not added to the types to be Visited.

                        // Append to the type's.
                        if (notInList(usertypesVisited, rs5.getString(9) + CacheConstants.NS_SEP + rs5.getString(3)))
                            typesToVisit.add(rs5.getString(9) + CacheConstants.NS_SEP + rs5.getString(3));
                    }


                } // endwhile ... resultset rs5
            }

            finally {
                if (rs5 != null) {
                    rs5.close();
                }
                if (cs5 != null) {
                    cs5.close();
                }
                WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                               sqlString5, 
                                                               true); // Close the prepared statement if cached.
            }


            // Get attributes.
            try {
                sqlString5 =
                        " select XML_TYPETAGNAME, attrName, attrSEQNO,    attrType, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH , attrTypeNSUrl from " +
                        "mdsys.WFS_FtTypeComplexTagAttrs$ where xml_typenameNsUrl = ? and XML_TYPENAME = ? order by XML_TYPETAGNAME, attrSeqno ";
                cs5 = (OraclePreparedStatement)con.prepareStatement(sqlString5);
                String typename = getNsUrlSegment(currtypeName);
                String local_typename = getNameSegment(currtypeName);
                cs5.setString(1, typename);
                cs5.setString(2, local_typename);
                logger.finest("DB Command : " + sqlString5);
                logger.finest("Parameter 1 :" + typename);
                logger.finest("Parameter 2 :" + local_typename);
                rs5 = (OracleResultSet)cs5.executeQuery();
                Hashtable tagAttrHash5 = null;
                // Tracks which keys were cleared during this visit, so each list is replaced once
                // and then appended to.
                Hashtable tempHash5 = new Hashtable();

                while (rs5.next()) {

                    // typename holds the namespace segment of currtypeName. A row with a null
                    // XML_TYPETAGNAME is an attribute with no tag and is stored under currtypeName
                    // + FIELD_SEP alone. Other rows go under currtypeName + FIELD_SEP + namespace
                    // + NS_SEP + tag name. For a null tag the concatenation ends in the text null
                    // but is not used.
                    String tagAttrNameNSUrl = typename + CacheConstants.NS_SEP + rs5.getString(1);

                    // if getString(1) is not null
                    if (rs5.getString(1) != null) {

                        if (tempHash5.get(currtypeName + CacheConstants.FIELD_SEP + tagAttrNameNSUrl) == null) {
                            tempHash5.put(currtypeName + CacheConstants.FIELD_SEP + tagAttrNameNSUrl, "1");
                            featureTypeComplexTagAttrs.remove(currtypeName + CacheConstants.FIELD_SEP +
                                                              tagAttrNameNSUrl);
                        }
                    } else {

                        // set to empty 
                        if (tempHash5.get(currtypeName + CacheConstants.FIELD_SEP) == null) {
                            tempHash5.put(currtypeName + CacheConstants.FIELD_SEP, "1");
                            featureTypeComplexTagAttrs.remove(currtypeName + CacheConstants.FIELD_SEP);

                        }

                    }

                    ArrayList attrRows = null;

                    if (rs5.getString(1) != null) {
                        attrRows = (ArrayList)featureTypeComplexTagAttrs.get(currtypeName +
                                                                             CacheConstants.FIELD_SEP +
                                                                             tagAttrNameNSUrl);
                    } else {

                        attrRows = (ArrayList)featureTypeComplexTagAttrs.get(currtypeName + CacheConstants.FIELD_SEP);
                    }


                    if (attrRows == null) {
                        attrRows = new ArrayList();

                        if (rs5.getString(1) != null)
                            featureTypeComplexTagAttrs.put(currtypeName + CacheConstants.FIELD_SEP + tagAttrNameNSUrl,
                                                           attrRows);
                        else
                            featureTypeComplexTagAttrs.put(currtypeName + CacheConstants.FIELD_SEP, attrRows);
                    }

                    // For Each  attr, create a Hashtable.
                    tagAttrHash5 = new Hashtable();
                    attrRows.add(tagAttrHash5);

                    tagAttrHash5.put(CacheConstants.XML_TYPEATTRNAME, rs5.getString(2));
                    tagAttrHash5.put(CacheConstants.XML_TYPENAMENSURL, typename);

                    tagAttrHash5.put(CacheConstants.ATTRSEQNO, new Integer(rs5.getInt(3)));
                    tagAttrHash5.put(CacheConstants.XML_TYPEATTRTYPE, rs5.getString(4));
                    tagAttrHash5.put(CacheConstants.XML_TYPEATTRTYPENSURL, rs5.getString(9));

                    // Unlike the tag query above, these are put without null checks. DB_ATTRNAME,
                    // DB_ATTRTYPE and ISNULLABLE must therefore be non-null for every attribute
                    // row.
                    tagAttrHash5.put(CacheConstants.DB_ATTRNAME, rs5.getString(5));
                    tagAttrHash5.put(CacheConstants.DB_ATTRTYPE, rs5.getString(6));
                    tagAttrHash5.put(CacheConstants.ISNULLABLE, rs5.getString(7));
                    tagAttrHash5.put(CacheConstants.DATALENGTH, new Integer(rs5.getInt(8)));

                    // Add to the typeToVisit.
                    if (isUserDefinedType(rs5.getString(6)))
                    {
                        // Check if not added to the types to be Visited.
                        if (notInList(usertypesVisited, rs5.getString(9) + CacheConstants.NS_SEP + rs5.getString(4)))
                            typesToVisit.add(rs5.getString(9) + CacheConstants.NS_SEP + rs5.getString(4));
                    }

                } // endwhile ... rs5.
            }
            finally {
                if (rs5 != null) {
                    rs5.close();
                }
                if (cs5 != null) {
                    cs5.close();
                }
                WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                               sqlString5, 
                                                               true); // Close statement if cached.
            }

            // Removed only after both queries for this type have run. If either throws, the
            // exception leaves the method with the entry still at the head.
            typesToVisit.removeElementAt(0);
        } // end while elements.

        // Load the proc map, used to determine the package of a collection type.
        try {
            // populate WFSCollectionTypePackage info.
            sqlString5 = " select ARRTYPENAME, PACKAGENAME from MDSYS.WFS_PROC_MAP$";

            cs5 = (OraclePreparedStatement)con.prepareStatement(sqlString5);
            logger.finest("DB Command : " + sqlString5);
            rs5 = (OracleResultSet)cs5.executeQuery();

            while (rs5.next()) {
                String arrTypeName = rs5.getString(1);
                String packageName = rs5.getString(2);


                // A later row with the same ARRTYPENAME overwrites the earlier one, and this
                // method removes no entries. Hashtable needs both names to be non-null.
                wfsCollectionTypePackageMap.put(arrTypeName, packageName);
            }

        }

        finally {

            // The lock is released before the result set and statement are closed below.
            if (writerlock)
                writerMDUnLock();


            if (rs5 != null) {
                rs5.close();
            }
            if (cs5 != null) {
                cs5.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                           sqlString5, 
                                                           true); // Close statement if cached. 
        }
    }

  /**
   * Loads WFS metadata for the given id, passing true as the flag of the
   * three-argument overload.
   */
  public void loadWFSMetaData(Connection connection, int wfsId) throws SQLException, XSLException {
    // Any SQLException or XSLException from the overload reaches the caller unchanged.
    loadWFSMetaData(connection, wfsId, true);
  }

// XSD reference id to XSD document
  /**
   * Loads the XSD, key column types, tags, attributes, tag attributes, nested complex types and
   * the procedure map for one feature type. When writerLock is set, this runs under the writer
   * metadata lock.
   */
  public void loadWFSMetaData(Connection sqlConn, int featureTypeRefId, boolean writerLock) 
                throws SQLException, XSLException
  {
    OraclePreparedStatement stmt = null;
    OracleResultSet rs = null;

    String sql = null;

    if (writerLock)
      writerMDLock();

    logger.finest("before prepareStatemt: ");

    // id-to-name map used to turn the featureTypeId of each row into the cache key.
    Hashtable ftIdNames = getFtIdNameMap();

    try {
      sql = " select ftXSDRefId, ftDef from mdsys.WFS_ftXSDInfo$ where" +
       " ftXSDRefId in (select t.ftXSDRefId from mdsys.WFS_FeatureType$ t where t.featureTypeId= ? )";

      stmt = 
            (OraclePreparedStatement)sqlConn.prepareStatement(sql);
      stmt.setInt(1, featureTypeRefId);
      
      logger.finest("DB Command : " + sql);
      logger.finest("Parameter 1 : " + featureTypeRefId);
      rs = 
            (OracleResultSet)stmt.executeQuery();

      String ftXSDRefId =null;
      Document xmlDocument =null;

      while (rs.next()) {
        ftXSDRefId = rs.getString(1);
        // Only rows with a non-null ftDef are parsed and cached. Other XSD reference ids get no
        // entry in ftXSDHt.
        if (rs.getOPAQUE(2) != null) {
          xmlDocument =
                    XMLType.createXML(rs.getOPAQUE(2)).getDocument();
        
          ftXSDHt.put(ftXSDRefId, xmlDocument);
        }

      }
    } catch (Exception e) {
      if (writerLock)
        writerMDUnLock();
      throw e;
    } finally {
      if (rs != null)
        rs.close(); 
      if (stmt != null)
        stmt.close(); 
      // Each block closes its result set and statement, then passes the same sql text that was
      // prepared. sql is therefore assigned before each prepare.
      WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
    }
    
    // One-element arrays are passed so the call can hand values back. The feature type id and name
    // are read from slot 0 after it returns.
    int[] ref_features = new int[1];
    ref_features[0] = featureTypeRefId;
    int[] temp_ftids = new int[1];
    temp_ftids[0] = featureTypeRefId;
    String[] ftTypes = new String[1];
    ftTypes[0] = null;
              
    selectFromWFS_FEATURETYPE(sqlConn, "  where featureTypeId = ? ", null, 
                                ref_features, temp_ftids, ftTypes, ftIdNames);
    int l_ftId = temp_ftids[0];
    String ftName = ftTypes[0];

    // Load SDO metadata
    ArrayList ftArr = new ArrayList();
    ftArr.add(ftName);
    loadSDOMetadata(sqlConn, ftArr);
   
    Enumeration ftObj     = featureTypeTable.keys();
    // Covers every feature type already in featureTypeTable, not only the one being loaded. Each
    // one gets its key column types refreshed.
    while (ftObj.hasMoreElements()) { // for each feature type retrieve key column names 
      String ftTypeName = (String)ftObj.nextElement();
      String fTableName = (String)featureTypeTableMap.get(ftTypeName);
      ArrayList keyColumnName = getFtKeyColName(ftTypeName);
      // Key columns are joined with commas for the select list. For example, ID and REV give " ID,
      // REV".
      String namePart = "";
      for (int i =0; i < keyColumnName.size(); i++) {
        if (i <  keyColumnName.size() -1) {
          namePart = namePart + " " + (String)keyColumnName.get(i) + ",";
        } else {
          namePart = namePart + " " + (String)keyColumnName.get(i);
        }
      }
      try { // retrieve key type along with retrieving a sample row from the database (only one row)
        // The table name is concatenated into the SQL text, so it is first passed through
        // checkSQLName with the maximum qualified-name length.
        String fTableName_SQLCheck = Util.checkSQLName(fTableName, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
        // rownum = 1 limits the query to at most one row. Only the result-set metadata is used,
        // and it is available even when the table is empty.
        sql = " select " + namePart + " from " + fTableName_SQLCheck + " where rownum = 1";
        stmt = 
              (OraclePreparedStatement)sqlConn.prepareStatement(sql);
        logger.finest("DB Command : " + sql);
        rs = (OracleResultSet)stmt.executeQuery();
        ResultSetMetaData rsmd = rs.getMetaData();

        ArrayList intKeyType = new ArrayList();
        // JDBC metadata columns start at 1, hence i+1. The list holds one type code per key
        // column, in key column order.
        for (int i =0; i < keyColumnName.size(); i++) { // key types in the order of the key columns
          intKeyType.add(new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(rsmd.getColumnTypeName(i+1))));
        }
        ftPrimaryKeyType.put(ftTypeName, intKeyType);
      } finally {
        if (rs != null)
          rs.close(); 
        if (stmt != null)
          stmt.close(); 
        WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
      }
    }

    // get the column names of each feature type
    loadAllColNames(sqlConn);

    String ftnameUrlSegments = null;
    String ftnameNameSegments = null;
    String ftNameTagName = null;
    String ftNameTagNameUrl = null;
    String tableName = null;
    Hashtable attributesList = null;
    Hashtable attrObj = null;
    Hashtable attributeAttrsList = null;
    Hashtable attrMap = null; 
    ArrayList attrListElement =null;
    Vector pendingComplexTypes;
    Hashtable processedComplexTypes;
    try { // non geo tag data
      sql = " select featureTypeId, tagName, tagSeqNo, tagType, columnName, isNullable, dataLength, isMandatory " + 
      ", dbTypeName, tagTypeNSUrl from " + 
      " mdsys.WFS_FeatureTypeTags$ where featureTypeId = ? order by featureTypeId, tagSeqNo ";
      stmt = 
            (OraclePreparedStatement)sqlConn.prepareStatement(sql);
      stmt.setInt(1, l_ftId);
      logger.finest("DB Command :" + sql);
      logger.finest("Parameter 1 : " + l_ftId);
      rs = 
            (OracleResultSet)stmt.executeQuery();

      pendingComplexTypes = new Vector();
      processedComplexTypes = new Hashtable();
      String strNsUrl =null;
      // we need to clear the internal local cache
      featureTypeTags.remove(ftName);
      attributesList = null;
      attributeAttrsList =null;
      while (rs.next()) {
        attributesList = new Hashtable();

        l_ftId = rs.getInt(1);

        // The query filters on a single featureTypeId, so every row maps to the same name. ftName
        // and l_ftId keep that value for the blocks that follow.
        ftName = (String)ftIdNames.get(new Integer(l_ftId));
        strNsUrl = getNsUrlSegment(ftName);

        attrMap = (Hashtable)featureTypeAttrMap.get(ftName);
        if (attrMap == null) {
          attrMap = new Hashtable();
          featureTypeAttrMap.put(ftName, attrMap);
        }
        // Maps tag name to column name for this feature type.
        attrMap.put(rs.getString(2), rs.getString(5));

        logger.finest("ftName:" + ftName);

        attrListElement = (ArrayList)featureTypeTags.get(ftName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featureTypeTags.put(ftName, attrListElement);
        }
        attrListElement.add(attributesList);

        attributesList.put(CacheConstants.FEATURETYPEID, new Integer(l_ftId));
        attributesList.put(CacheConstants.ATTRNAME, rs.getString(2));
        attributesList.put(CacheConstants.ATTRNAMENSURL, strNsUrl);
        attributesList.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(3)));
        attributesList.put(CacheConstants.ATTRTYPE, rs.getString(4));
        attributesList.put(CacheConstants.ATTRTYPENSURL, rs.getString(10));
        attributesList.put(CacheConstants.COLUMNNAME, rs.getString(5));
        attributesList.put(CacheConstants.ISNULLABLE, rs.getString(6));
        attributesList.put(CacheConstants.DATALENGTH, new Integer(rs.getInt(7)));
        attributesList.put(CacheConstants.ISMANDATORY, rs.getString(8));
        if (rs.getString(9) != null)
          attributesList.put(CacheConstants.COLUMN_DATA_TYPE, rs.getString(9));

        // queue user defined types to load their complex type metadata
        if (isUserDefinedType(rs.getString(9))) {
          logger.finest("User Defined Type: " + rs.getString(9) + " xml_attr_type : " + rs.getString(4));
          // User-defined column types are queued so their complex type metadata is loaded after
          // the three feature type queries.
          if (notInList(processedComplexTypes, rs.getString(10) + CacheConstants.NS_SEP + rs.getString(4)))
            pendingComplexTypes.add(rs.getString(10) + CacheConstants.NS_SEP + rs.getString(4));
        }

        tableName = getFeatureTableName(ftName);
  
        int indexes = 0;
        attrListElement = (ArrayList)featuretableColumnIndex.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableColumnIndex.put(tableName, attrListElement);
        }
        indexes = rs.getInt(3);
        // Columns are appended to featuretableColumnIndex first from tags, then from attributes,
        // then from tag attributes, each in sequence-number order. The order of these three blocks
        // therefore fixes each column's position in the list.
        attrListElement.add(rs.getString(5));

        attrListElement = (ArrayList)featuretableMandatoryTags.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableMandatoryTags.put(tableName, attrListElement);
        }
        // isMandatory must be non-null here, since the value is compared with equals. Only the
        // exact value "Y" marks a column mandatory.
        if (rs.getString(8).equals("Y")) {
          attrListElement.add(rs.getString(5));
        }
      }
    } finally {
      if (rs != null)
        rs.close(); 
      if (stmt != null)
        stmt.close(); 
      WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
    } 
    try { // attributes
      sql = " select featureTypeId, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory " + 
      ", dbTypeName, attrTypeNSUrl from " + 
      " mdsys.WFS_FeatureTypeAttrs$ where featureTypeId = ? order by featureTypeId, attrSeqNo ";
      stmt = 
            (OraclePreparedStatement)sqlConn.prepareStatement(sql);
      // l_ftId is reused as the bind value. After the tag loop it still equals the id that was
      // filtered on.
      stmt.setInt(1, l_ftId);
      logger.finest("DB Command : " + sql);
      logger.finest("Parameter 1 : " + l_ftId);
      rs = 
            (OracleResultSet)stmt.executeQuery();

      attrObj = null;
      // Clears only this feature type's attribute list before rebuilding it, so a reload does not
      // append duplicate entries.
      featureTypeAttrs.remove(ftName);
      while (rs.next()) {
        attrObj = new Hashtable();
        l_ftId = rs.getInt(1);

        ftName = (String)ftIdNames.get(new Integer(l_ftId));
        
        attrListElement = (ArrayList)featureTypeAttrs.get(ftName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featureTypeAttrs.put(ftName, attrListElement);
        }
        attrListElement.add(attrObj);

        attrObj.put(CacheConstants.FEATURETYPEID, new Integer(l_ftId));
        attrObj.put(CacheConstants.ATTRNAME, rs.getString(2));
        attrObj.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(3)));
        attrObj.put(CacheConstants.ATTRTYPE, rs.getString(4));
        attrObj.put(CacheConstants.ATTRTYPENSURL, rs.getString(10));
        attrObj.put(CacheConstants.COLUMNNAME, rs.getString(5));
        attrObj.put(CacheConstants.ISNULLABLE, rs.getString(6));
        attrObj.put(CacheConstants.DATALENGTH, new Integer(rs.getInt(7)));
        attrObj.put(CacheConstants.ISMANDATORY, rs.getString(8));
        if (rs.getString(9) != null)
          attrObj.put(CacheConstants.COLUMN_DATA_TYPE, rs.getString(9));
        // queue user defined types to load their complex type metadata
        if (isUserDefinedType(rs.getString(9))) {
          logger.finest("User Defined Type: " + rs.getString(9) + " xml_attr_type : " + rs.getString(4));
          pendingComplexTypes.add(rs.getString(10) + CacheConstants.NS_SEP + rs.getString(4));
        }

        tableName = getFeatureTableName(ftName);

        int indexes = 0;
        attrListElement = (ArrayList)featuretableColumnIndex.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableColumnIndex.put(tableName, attrListElement);
        }
        indexes = rs.getInt(3);
        attrListElement.add(rs.getString(5));

        attrListElement = (ArrayList)featuretableMandatoryAttrs.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableMandatoryAttrs.put(tableName, attrListElement);
        }
        if (rs.getString(8).equals("Y")) {
          attrListElement.add(rs.getString(5));
        }
      }
    } finally {
      if (rs != null)
        rs.close(); 
      if (stmt != null)
        stmt.close(); 
      WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
    }

    try { // tag attributes
      sql = "" +
        " select featureTypeId, tagName, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory " + 
        ", dbTypeName, attrTypeNSUrl from " + 
        " mdsys.WFS_FeatureTypeSimpleTagAttrs$ where featureTypeId = ?" + 
        " order by featureTypeId, tagName, attrSeqNo ";
      stmt = 
            (OraclePreparedStatement)sqlConn.prepareStatement(sql);
      stmt.setInt(1, l_ftId);
      logger.finest("DB Command : " + sql);
      logger.finest("Parameter 1 : " + l_ftId);
      rs = 
            (OracleResultSet)stmt.executeQuery();
      Hashtable processedFtTypeNames = new Hashtable();
      Hashtable attrEntry2 = null;
      while (rs.next()) {
        attributeAttrsList = new Hashtable();
        attrEntry2 = new Hashtable();

        l_ftId = rs.getInt(1);

        ftName = (String)ftIdNames.get(new Integer(l_ftId));
        ftnameUrlSegments = getNsUrlSegment(ftName);
        ftNameTagName = ftnameUrlSegments + CacheConstants.NS_SEP + rs.getString(2);

        // we need to clear the internal local cache
        if (processedFtTypeNames.get(ftName + CacheConstants.FIELD_SEP + ftNameTagName) == null) {
          processedFtTypeNames.put(ftName + CacheConstants.FIELD_SEP + ftNameTagName, "1");
          featureTypeTagAttrs.remove(ftName + CacheConstants.FIELD_SEP + ftNameTagName);
        }

        attrListElement = (ArrayList)featureTypeTagAttrs.get(ftName + CacheConstants.FIELD_SEP + ftNameTagName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featureTypeTagAttrs.put(ftName + CacheConstants.FIELD_SEP + ftNameTagName, attrListElement);
        }
        attrListElement.add(attrEntry2);

        attrEntry2.put(CacheConstants.FEATURETYPEID, new Integer(l_ftId));
        attrEntry2.put(CacheConstants.TAGNAME, rs.getString(2));
        attrEntry2.put(CacheConstants.TAGNAMENSURL, ftnameUrlSegments);
        attrEntry2.put(CacheConstants.ATTRNAME, rs.getString(3));
        attrEntry2.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(4)));
        attrEntry2.put(CacheConstants.ATTRTYPE, rs.getString(5));
        attrEntry2.put(CacheConstants.ATTRTYPENSURL, rs.getString(11));
        attrEntry2.put(CacheConstants.COLUMNNAME, rs.getString(6));
        attrEntry2.put(CacheConstants.ISNULLABLE, rs.getString(7));
        attrEntry2.put(CacheConstants.DATALENGTH, new Integer(rs.getInt(8)));
        attrEntry2.put(CacheConstants.ISMANDATORY, rs.getString(9));
        if (rs.getString(10) != null)
          attrEntry2.put(CacheConstants.COLUMN_DATA_TYPE, rs.getString(10));
        // queue user defined types to load their complex type metadata
        if (isUserDefinedType(rs.getString(10))) {
          logger.finest("User Defined Type: " + rs.getString(10) + " xml_attr_type : " + rs.getString(5));
          if (notInList(processedComplexTypes, rs.getString(11) + CacheConstants.NS_SEP + rs.getString(5)))
            pendingComplexTypes.add(rs.getString(11) + CacheConstants.NS_SEP + rs.getString(5));
        }

        tableName = getFeatureTableName(ftName);

        int indexes = 0;
        attrListElement = (ArrayList)featuretableColumnIndex.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableColumnIndex.put(tableName, attrListElement);
        }
        indexes = rs.getInt(4);
        attrListElement.add(rs.getString(6));

        // Mandatory tag attribute columns share featuretableMandatoryAttrs with the feature type's
        // own attributes.
        attrListElement = (ArrayList)featuretableMandatoryAttrs.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableMandatoryAttrs.put(tableName, attrListElement);
        }
        if (rs.getString(9).equals("Y")) {
          attrListElement.add(rs.getString(6));
        }
      }
    } finally {
      if (rs != null)
        rs.close(); 
      if (stmt != null)
        stmt.close(); 
      WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
    }
    
    Hashtable attrEntry = null;
    // Worklist of complex types, each keyed as namespace URL + NS_SEP + type name. The head at
    // index 0 is processed, and types met inside it are appended at the tail, so nested types load
    // breadth-first. The loop ends only when no new keys are appended.
    while (pendingComplexTypes.size() != 0) {
      ftNameTagName = (String)pendingComplexTypes.get(0);
      attrListElement = null;
      try {
        sql = " select XML_TYPETAGNAME, XML_TYPETAGSEQNO, " + 
        "   XML_TYPETAGTYPE, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH," +
        " xml_typenameNsUrl, xml_typetagtypeNsUrl, db_ArrType, isArrayType, arrLength from " + 
        "mdsys.WFS_FeatureTypeComplexTags$" + 
        " where xml_typenameNsUrl = ? and XML_TYPENAME = ? order by XML_TYPETAGSEQNO ";
        stmt = 
              (OraclePreparedStatement)sqlConn.prepareStatement(sql);
        // The queued key is split back into namespace URL and type name to fill the two bind
        // parameters.
        ftnameUrlSegments = getNsUrlSegment(ftNameTagName);
        ftnameNameSegments = getNameSegment(ftNameTagName);
        stmt.setString(1, ftnameUrlSegments);
        stmt.setString(2, ftnameNameSegments);
        logger.finest("DB Command : " + sql);
        logger.finest("Parameter 1 : " + ftnameUrlSegments);
        logger.finest("Parameter 2 : " + ftnameNameSegments);
        rs = (OracleResultSet)stmt.executeQuery();
        Hashtable processedFtTypeNames = new Hashtable();
        attrEntry = null;
        while (rs.next()) {
          attrEntry = new Hashtable();
          // we need to clear the internal local cache
          if (processedFtTypeNames.get(ftNameTagName) == null) {
            processedFtTypeNames.put(ftNameTagName, "1");
            featureTypeComplexTags.remove(ftNameTagName);
          }

          attrListElement = (ArrayList)featureTypeComplexTags.get(ftNameTagName);
          if (attrListElement == null) {
            attrListElement = new ArrayList();
            featureTypeComplexTags.put(ftNameTagName, attrListElement);
          }
          attrListElement.add(attrEntry);

          attrEntry.put(CacheConstants.XML_TYPEATTRNAME, rs.getString(1));
          attrEntry.put(CacheConstants.XML_TYPEATTRNAMENSURL, rs.getString(8));
          attrEntry.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(2)));
          attrEntry.put(CacheConstants.XML_TYPEATTRTYPE, rs.getString(3));
          attrEntry.put(CacheConstants.XML_TYPEATTRTYPENSURL, rs.getString(9));
          if (rs.getString(4) != null)
            attrEntry.put(CacheConstants.DB_ATTRNAME, rs.getString(4));
          if (rs.getString(5) != null)
            attrEntry.put(CacheConstants.DB_ATTRTYPE, rs.getString(5));
          if (rs.getString(6) != null)
            attrEntry.put(CacheConstants.ISNULLABLE, rs.getString(6));
          attrEntry.put(CacheConstants.DATALENGTH, new Integer(rs.getInt(7)));
          if (rs.getString(10) != null)
            attrEntry.put(CacheConstants.DBARRTYPE, rs.getString(10));
          if (rs.getString(11) != null)
            attrEntry.put(CacheConstants.ISARRAYTYPE, rs.getString(11));
          // getInt returns 0 for SQL NULL, so a missing array length is stored as 0. The same
          // applies to DATALENGTH.
          attrEntry.put(CacheConstants.ARRAYLENGTH, new Integer(rs.getInt(12)));

          if (isUserDefinedType(rs.getString(5))) {
            if (notInList(processedComplexTypes, rs.getString(9) + CacheConstants.NS_SEP + rs.getString(3)))
              pendingComplexTypes.add(rs.getString(9) + CacheConstants.NS_SEP + rs.getString(3));
          }
        }
        // The head is dropped only after its tag query has run. ftNameTagName still holds its key,
        // so the attribute query below reads the same type.
        pendingComplexTypes.removeElementAt(0);
      } finally {
        if (rs != null)
          rs.close(); 
        if (stmt != null)
          stmt.close(); 
        WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
      }
  
      try {
        sql = " select XML_TYPETAGNAME, attrName, attrSEQNO, " + 
          "   attrType, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH , attrTypeNSUrl from" + 
        " mdsys.WFS_FtTypeComplexTagAttrs$" + 
        " where xml_typenameNsUrl = ? and XML_TYPENAME = ?" + 
        " order by XML_TYPETAGNAME, attrSeqno ";

        stmt = 
              (OraclePreparedStatement)sqlConn.prepareStatement(sql);
        ftnameUrlSegments = getNsUrlSegment(ftNameTagName);
        ftnameNameSegments = getNameSegment(ftNameTagName);
        stmt.setString(1, ftnameUrlSegments);
        stmt.setString(2, ftnameNameSegments);
        logger.finest("DB Command : " + sql);
        logger.finest("Parameter 1 : " + ftnameUrlSegments);
        logger.finest("Parameter 2 : " + ftnameNameSegments);
        rs = (OracleResultSet)stmt.executeQuery();
        Hashtable processedFtTypeNames = new Hashtable();
        ftNameTagNameUrl = null;
        attrListElement =null;
        while (rs.next()) {
          // Tag attribute lists are keyed as complex type key + FIELD_SEP + namespace URL + NS_SEP
          // + tag name. Rows with a null tag name go under complex type key + FIELD_SEP alone.
          // Readers must build the same two key shapes.
          ftNameTagNameUrl = ftnameUrlSegments + CacheConstants.NS_SEP + rs.getString(1);
          attrListElement =null;
          if (rs.getString(1) != null) {
            // we need to clear the internal local cache
            if (processedFtTypeNames.get(ftNameTagName + CacheConstants.FIELD_SEP + ftNameTagNameUrl) == null) {
              processedFtTypeNames.put(ftNameTagName + CacheConstants.FIELD_SEP + ftNameTagNameUrl, "1");
              featureTypeComplexTagAttrs.remove(ftNameTagName + CacheConstants.FIELD_SEP + ftNameTagNameUrl);
            }

            attrListElement = (ArrayList)featureTypeComplexTagAttrs.get(ftNameTagName + CacheConstants.FIELD_SEP + ftNameTagNameUrl);
          } else {
            // we need to clear the internal local cache
            if (processedFtTypeNames.get(ftNameTagName + CacheConstants.FIELD_SEP) == null) {
              processedFtTypeNames.put(ftNameTagName + CacheConstants.FIELD_SEP, "1");
              featureTypeComplexTagAttrs.remove(ftNameTagName + CacheConstants.FIELD_SEP);
            }

            attrListElement = (ArrayList)featureTypeComplexTagAttrs.get(ftNameTagName + CacheConstants.FIELD_SEP);
          }

          if (attrListElement == null) {
            attrListElement = new ArrayList();
            if (rs.getString(1) != null)
              featureTypeComplexTagAttrs.put(ftNameTagName + CacheConstants.FIELD_SEP + ftNameTagNameUrl, attrListElement);
            else
              featureTypeComplexTagAttrs.put(ftNameTagName + CacheConstants.FIELD_SEP, attrListElement);
          }

          attrEntry = new Hashtable();
          attrListElement.add(attrEntry);

          attrEntry.put(CacheConstants.XML_TYPEATTRNAME, rs.getString(2));
          attrEntry.put(CacheConstants.XML_TYPENAMENSURL, ftnameUrlSegments);
          attrEntry.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(3)));
          attrEntry.put(CacheConstants.XML_TYPEATTRTYPE, rs.getString(4));
          attrEntry.put(CacheConstants.XML_TYPEATTRTYPENSURL, rs.getString(9));
          attrEntry.put(CacheConstants.DB_ATTRNAME, rs.getString(5));
          attrEntry.put(CacheConstants.DB_ATTRTYPE, rs.getString(6));
          attrEntry.put(CacheConstants.ISNULLABLE, rs.getString(7));
          attrEntry.put(CacheConstants.DATALENGTH, new Integer(rs.getInt(8)));

          if (isUserDefinedType(rs.getString(6)))
            if (notInList(processedComplexTypes, rs.getString(9) + CacheConstants.NS_SEP + rs.getString(4)))
              pendingComplexTypes.add(rs.getString(9) + CacheConstants.NS_SEP + rs.getString(4));
        }
      } finally {
        if (rs != null)
          rs.close(); 
        if (stmt != null)
          stmt.close(); 
        WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
      }
    }
          
    try {
      // The whole procedure map is read, not only this feature type's rows. put overwrites
      // duplicates, so the last row for an array type name wins.
      sql = " select ARRTYPENAME, PACKAGENAME from MDSYS.WFS_PROC_MAP$";
      stmt = 
            (OraclePreparedStatement)sqlConn.prepareStatement(sql);
      logger.finest("DB Command : " + sql);
      rs = (OracleResultSet)stmt.executeQuery();
  
      String arrTypeName = null;
      String packageName = null;
      
      while (rs.next()) {
        arrTypeName = rs.getString(1);
        packageName = rs.getString(2);
        
        wfsCollectionTypePackageMap.put(arrTypeName, packageName);
      }
     
    } finally {
      // Pairs with writerMDLock at the top. The lock is only taken and released when writerLock is
      // true.
      if (writerLock)
        writerMDUnLock(); 
      if (rs != null)
        rs.close(); 
      if (stmt != null)
        stmt.close(); 
      WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
    }


  }

    /**
     * Builds a filter of the form "featureTypeId = ? OR featureTypeId = ? ..."
     * with one placeholder per feature type id.
     */
    String getFidWhereClause(int[] fids) {
        StringBuffer fidWhereClause = new StringBuffer("");
        boolean appendWhere = true;
        // An empty array yields an empty string, not a clause that matches nothing.
        for (int i = 0; i < fids.length; i++) {
            if (appendWhere) {
                // Only the first term omits OR, so {3,7} gives two OR-joined terms.
                fidWhereClause.append(" featureTypeId = ? ");
                appendWhere = false;
            } else {
                fidWhereClause.append(" OR featureTypeId = ? ");
            }
        }
        return fidWhereClause.toString();
    }

    /**
     * Binds the feature type ids to the placeholders made by getFidWhereClause.
     */
    void bindFidParams(OraclePreparedStatement stmt, int[] fids) throws SQLException {
        for (int i = 0; i < fids.length; i++) {
            // JDBC indexes are 1-based, so fids[i] goes to placeholder i+1. This only matches
            // getFidWhereClause if its placeholders come first in the statement.
            stmt.setInt(i+1, fids[i]);
            logger.finest("Parameter "+(i+1)+" : "+fids[i]);
        }
    }

    /**
     * Loads the WFS metadata for the given feature type ids, passing true as the flag.
     */
    public void loadWFSMetaData(Connection conn, int[] fids) throws SQLException, XSLException, IOException {
        loadWFSMetaData(conn, fids, true);
    }

  {

    featureTypeTable = new Hashtable();

    featureTypeTags = new Hashtable();

    featureTypeAttrs = new Hashtable();

    featureTypeTagAttrs = new Hashtable();

    featureTypeTableMap = new Hashtable();

    featureTypeAttrMap = new Hashtable();

    featuretableColumnIndex = new Hashtable();

    featuretableMandatoryTags = new Hashtable();

    featuretableMandatoryAttrs = new Hashtable();

    ftPrimaryKeyType = new Hashtable();

    wfsCollectionTypePackageMap = new Hashtable();

    featureTypeComplexTags = new Hashtable();

    featureTypeComplexTagAttrs = new Hashtable();

    ftXSDHt = new Hashtable();
  }


  /**
   * Reloads the cached metadata for the given feature type ids. A null or empty id array reloads
   * everything instead. When getWriterLock is true, the writer lock taken here is released in the
   * finally of the last query block (the WFS_PROC_MAP$ read).
   */
  public void loadWFSMetaData(Connection conn, int[] ft_ids,
  boolean getWriterLock)
      throws SQLException, XSLException, IOException {

    if (getWriterLock) {
      writerMDLock();
    }

    logger.finest("before prepareStatemt: ");

    Hashtable ftId_name = getFtIdNameMap();

    String ftNsUrlSegment = null;

    OraclePreparedStatement pstmt;
    OracleResultSet rset;

    String cmd = null;

    // Both null and zero-length arrays mean "all feature types", so a caller cannot ask for an
    // empty refresh.
    if (ft_ids == null || ft_ids.length == 0) {
      // when ft_ids is null or empty, this is same as a call to loadWFSMetaData(conn).
      // reuse the code to avoid duplication
      loadWFSMetaData(conn, getWriterLock);
      return;
    } else {
      // this is a list of ft_ids provided

      String dbFtWhere = getFidWhereClause(ft_ids);

      // One placeholder per id, joined by OR. For example, ids {4, 9, 12} give " t.featureTypeId =
      // ?  OR  t.featureTypeId = ?  OR  t.featureTypeId = ? ". The binding loop below must bind in
      // the same order.
      String where_clause = "";
      for (int i = 0; i < ft_ids.length; i++) {
        if (i > 0) {
          where_clause = where_clause + " OR ";
        }
        where_clause = where_clause + " t.featureTypeId = ? ";
      }

      // ftXSDInfos$
      pstmt = null;
      rset = null;
      try {
        cmd =
            " select ftXSDRefId, ftDef from mdsys.WFS_ftXSDInfo$ where ftXSDRefId in (select t.ftXSDRefId from mdsys.WFS_FeatureType$ t where " +
            where_clause + " )";

        pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
        logger.finest("DB Command : " + cmd);
        for (int i = 0; i < ft_ids.length; i++) {
          // JDBC parameter indexes start at 1, so ft_ids[i] fills placeholder i + 1.
          pstmt.setInt(i + 1, ft_ids[i]);
          logger.finest("Parameter " + (i + 1) + " : " + ft_ids[i]);
        }

        rset = (OracleResultSet)pstmt.executeQuery();
        String ftXSDRefId_s;
        Document ftXSD = null;

        while (rset.next()) {
          ftXSDRefId_s = rset.getString(1);
          // Only rows with a stored ftDef are parsed. A row with a null ftDef leaves any XSD
          // already cached under that ftXSDRefId in place.
          if (rset.getOPAQUE(2) != null) {
            // there is a value stored
            ftXSD = XMLType.createXML(rset.getOPAQUE(2)).getDocument();
            ftXSDHt.put(ftXSDRefId_s, ftXSD);
          }
        }
      } catch (Exception e) {
        if (getWriterLock) {
          writerMDUnLock();
        }
        throw e;
      } finally {
        if (rset != null) {
          rset.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        // Runs in every finally with the command just executed, including when the query threw.
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
      }

      // now do the regular cache load


      // first get the list of complete ft_names from ft_ids supplied
      int[] ft_id = null;
      // Single-element holder arrays for selectFromWFS_FEATURETYPE. The code below reads only
      // ftId_name afterwards.
      ft_id = new int[1];
      ft_id[0] = -1;
      String[] ft_name = null;
      ft_name = new String[1];
      ft_name[0] = null;
      String condition = "  where  " + dbFtWhere;
      selectFromWFS_FEATURETYPE(conn, condition, null, ft_ids, ft_id, ft_name,
                                ftId_name);

      // The name list follows the order of ft_ids. An id with no entry in ftId_name adds a null.
      ArrayList list = new ArrayList();
      for (int x = 0; x < ft_ids.length; x++) {
        list.add((String)ftId_name.get(new Integer(ft_ids[x])));
      }

      // Load the SDO metadata of the given feature types.
      loadSDOMetadata(conn, list);


      // key = type name; value = key column types (JDBC Code)
      Enumeration ftList = featureTypeTable.keys();
      // Iterates every feature type in featureTypeTable, not only the requested ids, so key column
      // types are recomputed for all cached types.
      while (ftList.hasMoreElements()) {
        String ftName = (String)ftList.nextElement();
        String tbl_name = (String)featureTypeTableMap.get(ftName);
        // get the key column names of the feature type
        ArrayList ftKey_cols = getFtKeyColName(ftName);
        // Joins the key columns with commas. For example, ["ID", "SEQ"] gives " ID, SEQ".
        String ftKey_cols_list = "";
        for (int i = 0; i < ftKey_cols.size(); i++) {
          if (i < ftKey_cols.size() - 1) {
            ftKey_cols_list +=
                " " + (String)ftKey_cols.get(i) + ",";
          } else {
            ftKey_cols_list +=
                " " + (String)ftKey_cols.get(i);
          }
        }
        try {
          // The table name is concatenated into the SQL text and cannot be bound, so it is checked
          // against the fully qualified name length limit first.
          tbl_name =
              Util.checkSQLName(tbl_name, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
          cmd =
              " select " + ftKey_cols_list +
              " from " + tbl_name + " where rownum = 1";
          pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);

          logger.finest("DB Command : " + cmd);
          rset = (OracleResultSet)pstmt.executeQuery();
          ResultSetMetaData meta = rset.getMetaData();
          ArrayList ft_keys_jdbc_types = new ArrayList();
          for (int i = 0; i < ftKey_cols.size(); i++) {
            // Select-list column i + 1 is ftKey_cols.get(i), so the JDBC type list keeps key
            // column order.
            String columnTypeString = meta.getColumnTypeName(i + 1);
            ft_keys_jdbc_types.add(new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(columnTypeString)));
          }
          ftPrimaryKeyType.put(ftName, ft_keys_jdbc_types);
        } finally {
          if (rset != null) {
            rset.close();
          }
          if (pstmt != null) {
            pstmt.close();
          }
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
        }
      }

      // Runs before the tag and attribute columns below are appended to featuretableColumnIndex.
      loadAllColNames(conn);

      //After loading all SDO table column, load the column from WFS metadata tables
      String dbFttName = null;
      String dbTagName = null;
      String dbTableName = null;
      int dbAttrSeq = -1;

      //First collect  Tag defs of all Features
      cmd =
          " select featureTypeId, tagName, tagSeqNo, tagType, columnName, isNullable, dataLength, isMandatory " +
          ", dbTypeName, tagTypeNSUrl" +
          " from  mdsys.WFS_FeatureTypeTags$ where " + dbFtWhere +
          " order by featureTypeId, tagSeqNo ";

      // user defined types still to be loaded, and the types already added
      Vector unresolvedTypes = null;
      Hashtable addedTypes = null;

      try {
        pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
        logger.finest("DB Command : " + cmd);
        // Binds the placeholders of dbFtWhere. The same call binds each query built on dbFtWhere.
        bindFidParams(pstmt, ft_ids);
        rset = (OracleResultSet)pstmt.executeQuery();

        unresolvedTypes = new Vector();
        addedTypes = new Hashtable();

          Hashtable ftTagAttrs=null;

        //First collect  Tag defs of all Features
        Hashtable markFT = new Hashtable();
        ArrayList dbTagList = null;

        // Rows come ordered by featureTypeId, tagSeqNo, so each feature type's tag list is in tag
        // sequence order.
        while (rset.next()) {
          ftTagAttrs = new Hashtable();
          int ftId = rset.getInt(1);
          dbFttName = (String)ftId_name.get(new Integer(ftId));
          String nsUrlSegment = getNsUrlSegment(dbFttName);
          Hashtable nsMap = (Hashtable)featureTypeAttrMap.get(dbFttName);
          if (nsMap == null){
              nsMap = new Hashtable();
              featureTypeAttrMap.put(dbFttName,nsMap);
          }
          dbTagName = rset.getString(2);
          // Maps tag name to column name per feature type. A repeated tag name keeps the column of
          // the last row.
          nsMap.put(dbTagName,rset.getString(5));

          // On the first row of a feature type in this load, its old tag list is dropped so the
          // reload replaces rather than appends. A feature type with no rows here keeps its
          // previous list.
          if (markFT.get(dbFttName) == null) {
            markFT.put(dbFttName, "1");
            // make sure the all previous map for the feature type are removed and the
            // map will recreated
            featureTypeTags.remove(dbFttName);
          }
          logger.finest("ftName:" + dbFttName);
          dbTagList = (ArrayList)featureTypeTags.get(dbFttName);
          if (dbTagList == null) {
            dbTagList = new ArrayList();
            featureTypeTags.put(dbFttName, dbTagList);
          }
          Hashtable tagEntry = new Hashtable();
          dbTagList.add(tagEntry);

          tagEntry.put(CacheConstants.FEATURETYPEID, new Integer(ftId));
          tagEntry.put(CacheConstants.ATTRNAME, rset.getString(2));
          tagEntry.put(CacheConstants.ATTRNAMENSURL, nsUrlSegment);

          tagEntry.put(CacheConstants.ATTRSEQNO, new Integer(rset.getInt(3)));
          // Save both name-part and the nsUrl-part
          tagEntry.put(CacheConstants.ATTRTYPE, rset.getString(4));
          tagEntry.put(CacheConstants.ATTRTYPENSURL, rset.getString(10));

          tagEntry.put(CacheConstants.COLUMNNAME, rset.getString(5));
          tagEntry.put(CacheConstants.ISNULLABLE, rset.getString(6));
          // getInt returns 0 for SQL NULL, so a missing dataLength is cached as 0.
          tagEntry.put(CacheConstants.DATALENGTH, new Integer(rset.getInt(7)));
          tagEntry.put(CacheConstants.ISMANDATORY, rset.getString(8));
          if (rset.getString(9) != null) {
            // there was an entry for this ftname, attrname combination
            // set the column data type
            tagEntry.put(CacheConstants.COLUMN_DATA_TYPE, rset.getString(9));
          }

          // check if the dbTypeName is user defined or not.
          if (isUserDefinedType(rset.getString(9))) {
            // this is a user defined type.
            logger.finest("User Defined Type: " + rset.getString(9) +
                          " xml_attr_type : " + rset.getString(4));
            // this string is somewhat specially created for usage in code below
            if (notInList(addedTypes,
                          rset.getString(10) +
                          CacheConstants.NS_SEP + rset.getString(4))){
                unresolvedTypes.add(rset.getString(10) +
                                      CacheConstants.NS_SEP + rset.getString(4));
            }
          }



          dbTableName = getFeatureTableName(dbFttName);
          ArrayList cols =
              (ArrayList)featuretableColumnIndex.get(dbTableName);
          if (cols == null) {
            cols = new ArrayList();
            featuretableColumnIndex.put(dbTableName, cols);
          }

          // always add the column name where the simple tags are stored
          // even when it is a geometry tag
          dbAttrSeq = rset.getInt(3);
          cols.add(rset.getString(5));
          ArrayList mandatoryTags =
              (ArrayList)featuretableMandatoryTags.get(dbTableName);
          if (mandatoryTags == null) {
            mandatoryTags = new ArrayList();
            featuretableMandatoryTags.put(dbTableName, mandatoryTags);
          }
          // isMandatory must be non-null here, and only the exact value "Y" marks the column
          // mandatory.
          if (rset.getString(8).equals("Y")) {
            mandatoryTags.add(rset.getString(5));
          }

        } // all the ftTags


      } finally {
        if (rset != null) {
          rset.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
      }
      // now for the simple Attributes of the featuretype
      try {
        // Now get all attributes
        dbTagName = "";

        cmd =
            " select featureTypeId, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory " +
            ", dbTypeName, attrTypeNSUrl" +
            " from  mdsys.WFS_FeatureTypeAttrs$ where " + dbFtWhere +
            " order by featureTypeId, attrSeqNo ";

        pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
        logger.finest("DB Command : " + cmd);
        bindFidParams(pstmt, ft_ids);
        rset = (OracleResultSet)pstmt.executeQuery();
        ArrayList dbAttrList = null;

        Hashtable markFTA = new Hashtable();

        while (rset.next()) {
          // dbXXX refere to the column # of the WFS$ table
          Hashtable attrEntry = new Hashtable();
          int ftId = rset.getInt(1);
          dbFttName = (String)ftId_name.get(new Integer(ftId));

          // Same replace-on-first-row rule as for tags, applied to the simple attribute lists.
          if (markFTA.get(dbFttName) == null) {
            markFTA.put(dbFttName, "1");
            featureTypeAttrs.remove(dbFttName);
          }
          dbAttrList = (ArrayList)featureTypeAttrs.get(dbFttName);
          if (dbAttrList == null) {
            dbAttrList = new ArrayList();
            featureTypeAttrs.put(dbFttName, dbAttrList);
          }
          dbAttrList.add(attrEntry);

          attrEntry.put(CacheConstants.FEATURETYPEID,
                        new Integer(ftId));

          attrEntry.put(CacheConstants.ATTRNAME, rset.getString(2));
          attrEntry.put(CacheConstants.ATTRSEQNO, new Integer(rset.getInt(3)));
          attrEntry.put(CacheConstants.ATTRTYPE, rset.getString(4));

          // Need this to check other types related to this type
          attrEntry.put(CacheConstants.ATTRTYPENSURL, rset.getString(10));
          attrEntry.put(CacheConstants.COLUMNNAME, rset.getString(5));

          attrEntry.put(CacheConstants.ISNULLABLE, rset.getString(6));
          attrEntry.put(CacheConstants.DATALENGTH, new Integer(rset.getInt(7)));
          attrEntry.put(CacheConstants.ISMANDATORY, rset.getString(8));
          if (rset.getString(9) != null) {
            // there was an entry for this ftname, attrname combination
            // set the column data type
            attrEntry.put(CacheConstants.COLUMN_DATA_TYPE,rset.getString(9));
          }

          // check if the dbTypeName is user defined or not.
          if (isUserDefinedType(rset.getString(9))) {
            // this is a user defined type.
            logger.finest("User Defined Type: " +
                          rset.getString(9) + " xml_attr_type : " + rset.getString(4));
            unresolvedTypes.add(rset.getString(10) +
                                CacheConstants.NS_SEP + rset.getString(4));
          }



          dbTableName = getFeatureTableName(dbFttName);

          ArrayList attrCols =
              (ArrayList)featuretableColumnIndex.get(dbTableName);
          if (attrCols == null) {
            attrCols = new ArrayList();
            featuretableColumnIndex.put(dbTableName, attrCols);
          }

          // Columns of simple attributes go into the same per-table column list as the tag
          // columns.
          dbAttrSeq = rset.getInt(3);
          String dbColumnName = rset.getString(5);
          attrCols.add(dbColumnName);

          ArrayList mandatoryAttrs =
              (ArrayList)featuretableMandatoryAttrs.get(dbTableName);
          if (mandatoryAttrs == null) {
            mandatoryAttrs = new ArrayList();
            featuretableMandatoryAttrs.put(dbTableName, mandatoryAttrs);
          }
          if (rset.getString(8).equals("Y"))
            //this is a mandatory attribute
          {
            mandatoryAttrs.add(rset.getString(5));
          }

        } // all the simple attrs
      } finally {
        if (rset != null) {
          rset.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
      }
      // now simple attrs of simple tags
      try {
        // Next all Simple Tag's ATTRS
        dbTagName = "";
        cmd =
            " select featureTypeId, tagName, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory " +
            ", dbTypeName, attrTypeNSUrl" +
            " from  mdsys.WFS_FeatureTypeSimpleTagAttrs$ where " + dbFtWhere +
            " order by featureTypeId, tagName, attrSeqNo ";

        pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
        logger.finest("DB Command :  " + cmd);
        bindFidParams(pstmt, ft_ids);
        rset = (OracleResultSet)pstmt.executeQuery();
        ArrayList dbTagAttrList = null;

        Hashtable markTA = new Hashtable();

        while (rset.next()) {
          Hashtable attrEntry = new Hashtable();
          int ftId = rset.getInt(1);
          dbFttName = (String)ftId_name.get(new Integer(ftId));
          String tagNsUrlSegment = getNsUrlSegment(dbFttName);
          // A tag key is the feature type's namespace segment, NS_SEP and the tag name. The
          // featureTypeTagAttrs key puts the feature type name and FIELD_SEP in front of it.
          dbTagName = tagNsUrlSegment +
              CacheConstants.NS_SEP + rset.getString(2);

          // The old attribute list is cleared once per feature type and tag pair, on that pair's
          // first row.
          if (markTA.get(dbFttName + CacheConstants.FIELD_SEP +
                         dbTagName) == null) {
            markTA.put(dbFttName + CacheConstants.FIELD_SEP + dbTagName, "1");
            featureTypeTagAttrs.remove(dbFttName + CacheConstants.FIELD_SEP + dbTagName);
          }
          dbTagAttrList = (ArrayList)featureTypeTagAttrs.get(dbFttName + CacheConstants.FIELD_SEP +
              dbTagName);
          if (dbTagAttrList == null) {
            dbTagAttrList = new ArrayList();
            featureTypeTagAttrs.put(dbFttName + CacheConstants.FIELD_SEP + dbTagName,
                                    dbTagAttrList);
          }
          dbTagAttrList.add(attrEntry);

          attrEntry.put(CacheConstants.FEATURETYPEID, new Integer(ftId));
          attrEntry.put(CacheConstants.TAGNAME, rset.getString(2));
          // Construct the Name Space
          attrEntry.put(CacheConstants.TAGNAMENSURL, tagNsUrlSegment);

          attrEntry.put(CacheConstants.ATTRNAME, rset.getString(3));
          attrEntry.put(CacheConstants.ATTRSEQNO, new Integer(rset.getInt(4)));
          attrEntry.put(CacheConstants.ATTRTYPE, rset.getString(5));
          attrEntry.put(CacheConstants.ATTRTYPENSURL, rset.getString(11));

          attrEntry.put(CacheConstants.COLUMNNAME, rset.getString(6));
          attrEntry.put(CacheConstants.ISNULLABLE, rset.getString(7));
          attrEntry.put(CacheConstants.DATALENGTH, new Integer(rset.getInt(8)));
          attrEntry.put(CacheConstants.ISMANDATORY, rset.getString(9));
          if (rset.getString(10) != null) {
            // there was an entry for this ftname, attrname combination
            // set the column data type
            attrEntry.put(CacheConstants.COLUMN_DATA_TYPE,rset.getString(10));
          }

          // check if the dbTypeName is user defined or not.
          if (isUserDefinedType(rset.getString(10))) {
            // this is a user defined type.
            logger.finest("User Defined Type: " +
                          rset.getString(10) +
                          " xml_attr_type : " + rset.getString(5));

            if (notInList(addedTypes,
                          rset.getString(11) +
                          CacheConstants.NS_SEP + rset.getString(5))) {
              unresolvedTypes.add(rset.getString(11) +
                                  CacheConstants.NS_SEP + rset.getString(5));
            }
          }

          dbTableName = getFeatureTableName(dbFttName);

          ArrayList tagAttrCols =
              (ArrayList)featuretableColumnIndex.get(dbTableName);
          if (tagAttrCols == null) {
            tagAttrCols = new ArrayList();
            featuretableColumnIndex.put(dbTableName, tagAttrCols);
          }
          dbAttrSeq = rset.getInt(4);
          String dbColumnName = rset.getString(6);
          tagAttrCols.add(dbColumnName);

          // Tag attributes and simple attributes share one mandatory list per table.
          ArrayList mandatoryTagAttrs =
              (ArrayList)featuretableMandatoryAttrs.get(dbTableName);
          if (mandatoryTagAttrs == null) {
            mandatoryTagAttrs = new ArrayList();
            featuretableMandatoryAttrs.put(dbTableName, mandatoryTagAttrs);
          }
          if (rset.getString(9).equals("Y")) {
            mandatoryTagAttrs.add(rset.getString(6));
          }
        } // all simple tags attributes
      } finally {
        if (rset != null) {
          rset.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
      }

      /* Load the complex tags and their attributes of every user defined type
       * found so far; user defined types referenced by them are queued
       * and loaded in turn until none remain.
       */
      while (unresolvedTypes.size() != 0) {
        String complex_type = (String)unresolvedTypes.get(0);
        ArrayList dbCTagList = null;

        // Now get all Complex Tags for all types found so far
        try {
          cmd =
              " select XML_TYPETAGNAME, XML_TYPETAGSEQNO, " +
              "   XML_TYPETAGTYPE, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH, " +
              "xml_typenameNsUrl, xml_typetagtypeNsUrl, db_ArrType, " +
              "isArrayType, arrLength "
              + " from mdsys.WFS_FeatureTypeComplexTags$" +
              " where xml_typenameNsUrl = ? and XML_TYPENAME = ?"
              + " order by XML_TYPETAGSEQNO ";

          pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
          // Need to derive the XML_TYPENAME and XML_TYPENAMENSURL from complexType
          ftNsUrlSegment = getNsUrlSegment(complex_type);
          String localName = getNameSegment(complex_type);
          pstmt.setString(1, ftNsUrlSegment);
          pstmt.setString(2, localName);
          logger.finest("DB Command : " + cmd);
          logger.finest("Parameter 1 : " + ftNsUrlSegment);
          logger.finest("Parameter 2 : " + localName);

          rset = (OracleResultSet)pstmt.executeQuery();

          Hashtable markCTAS = new Hashtable();
          while (rset.next()) {

            // The old complex tag list of this type is dropped on the first row only. A type with
            // no rows keeps whatever was cached before.
            if (markCTAS.get(complex_type) == null) {
              markCTAS.put(complex_type, "1");
              featureTypeComplexTags.remove(complex_type);
            }

            dbCTagList = (ArrayList)featureTypeComplexTags.get(complex_type);
            if (dbCTagList == null) {
              dbCTagList = new ArrayList();
              featureTypeComplexTags.put(complex_type, dbCTagList);
            }
            Hashtable complexAttrs= new Hashtable();
            dbCTagList.add(complexAttrs);


            complexAttrs.put(CacheConstants.XML_TYPEATTRNAME, rset.getString(1));
            complexAttrs.put(CacheConstants.XML_TYPEATTRNAMENSURL, rset.getString(8));

            complexAttrs.put(CacheConstants.ATTRSEQNO, new Integer(rset.getInt(2)));

            // the xml type of the attr
            complexAttrs.put(CacheConstants.XML_TYPEATTRTYPE, rset.getString(3));
            complexAttrs.put(CacheConstants.XML_TYPEATTRTYPENSURL, rset.getString(9));

            // db params
            if (rset.getString(4) != null)
              complexAttrs.put(CacheConstants.DB_ATTRNAME, rset.getString(4));

            if (rset.getString(5) != null)
              complexAttrs.put(CacheConstants.DB_ATTRTYPE, rset.getString(5));

            if (rset.getString(6) != null)
              complexAttrs.put(CacheConstants.ISNULLABLE, rset.getString(6));


            // data length and db arr type
            complexAttrs.put(CacheConstants.DATALENGTH, new Integer(rset.getInt(7)));

            if (rset.getString(10) != null) {
              // there was an entry of a "db array type" , hence this is a collection attr
              complexAttrs.put(CacheConstants.DBARRTYPE, rset.getString(10));
            }

            // is array type and the array length
            if (rset.getString(11) != null) {
              complexAttrs.put(CacheConstants.ISARRAYTYPE, rset.getString(11));
            }
            // Stored even when arrLength is SQL NULL, in which case getInt gives 0.
            complexAttrs.put(CacheConstants.ARRAYLENGTH, new Integer(rset.getInt(12)));

            // ONLY when there is a DB Type Name, then can we check sys or typedef
            if (isUserDefinedType(rset.getString(5))){
                if (notInList(addedTypes,
                                    rset.getString(9) + CacheConstants.NS_SEP + rset.getString(3))){
                    unresolvedTypes.add(rset.getString(9) + CacheConstants.NS_SEP + rset.getString(3));
                }
            }

          } // while for all Complex Tags

          // only after the done with all tags, remove the complex_type from
          // the Vector
          unresolvedTypes.removeElementAt(0);

        } finally {
          if (rset != null) {
            rset.close();
          }
          if (pstmt != null) {
            pstmt.close();
          }
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
        }

        // get all attributes of the complex tags for the newly added complex types
        try {
          cmd =
              " select XML_TYPETAGNAME, attrName, attrSEQNO, " +
              "   attrType, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH " +
              ", attrTypeNSUrl from mdsys.WFS_FtTypeComplexTagAttrs$ where " +
              "xml_typenameNsUrl = ? and XML_TYPENAME = ?"
              + " order by XML_TYPETAGNAME, attrSeqno ";

          pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
          // Need to derive the XML_TYPENAME and XML_TYPENAMENSURL from complexType
          String nsUrlSegment = getNsUrlSegment(complex_type);
          String localName = getNameSegment(complex_type);
          pstmt.setString(1, nsUrlSegment);
          pstmt.setString(2, localName);
          logger.finest("DB Command : " + cmd);
          logger.finest("Parameter 1 : " + nsUrlSegment);
          logger.finest("Parameter 2 : " + localName);
          rset = (OracleResultSet)pstmt.executeQuery();

          ArrayList dbCTagAttrList = null;

          Hashtable markCADBAS = new Hashtable();
          while (rset.next()) {
                // The tag part of the key uses the namespace of the complex type, not of the tag.
                String tmp = nsUrlSegment + CacheConstants.NS_SEP +
                                        rset.getString(1);

            // Attributes with a tag name are keyed by complex_type + FIELD_SEP + tmp. Attributes
            // without one share the key complex_type + FIELD_SEP, with nothing after the
            // separator.
            if (rset.getString(1) != null){
                if (markCADBAS.get(complex_type + CacheConstants.FIELD_SEP
                               + tmp) == null) {
                    markCADBAS.put(complex_type + CacheConstants.FIELD_SEP
                               + tmp, "1");
                    featureTypeComplexTagAttrs.remove(complex_type + CacheConstants.FIELD_SEP
                               + tmp);
                }
            dbCTagAttrList = (ArrayList)featureTypeComplexTagAttrs.get(complex_type + CacheConstants.FIELD_SEP +
	                                     tmp);
            } else {
            // attributes without a tag name
                if (markCADBAS.get(complex_type + CacheConstants.FIELD_SEP ) == null) {
                    markCADBAS.put(complex_type + CacheConstants.FIELD_SEP , "1");
                    featureTypeComplexTagAttrs.remove(complex_type + CacheConstants.FIELD_SEP );
                }
            dbCTagAttrList = (ArrayList)featureTypeComplexTagAttrs.get(complex_type + CacheConstants.FIELD_SEP);
           }

          // The list is created under the same key that was looked up, chosen by whether the tag
          // name is null.
          if (dbCTagAttrList == null) {
            dbCTagAttrList = new ArrayList();
            if (rset.getString(1) != null)
            featureTypeComplexTagAttrs.put(complex_type + CacheConstants.FIELD_SEP +
                                           tmp,
                                           dbCTagAttrList);
            else featureTypeComplexTagAttrs.put(complex_type + CacheConstants.FIELD_SEP ,
                                           dbCTagAttrList);

          }

          Hashtable complexTagAttrs = new Hashtable();
          dbCTagAttrList.add(complexTagAttrs);

          complexTagAttrs.put(CacheConstants.XML_TYPEATTRNAME,
                       rset.getString(2));
          complexTagAttrs.put(CacheConstants.XML_TYPENAMENSURL, nsUrlSegment);

          complexTagAttrs.put(CacheConstants.ATTRSEQNO, new Integer(rset.getInt(3)));

          // the xml type of the attr
          complexTagAttrs.put(CacheConstants.XML_TYPEATTRTYPE, rset.getString(4));
          complexTagAttrs.put(CacheConstants.XML_TYPEATTRTYPENSURL, rset.getString(9));

          // db params
          complexTagAttrs.put(CacheConstants.DB_ATTRNAME, rset.getString(5));
          complexTagAttrs.put(CacheConstants.DB_ATTRTYPE, rset.getString(6));
          complexTagAttrs.put(CacheConstants.ISNULLABLE, rset.getString(7));

          // data length
          complexTagAttrs.put(CacheConstants.DATALENGTH, new Integer(rset.getInt(8)));


          // ONLY when there is a DB Type Name, then can we check sys or typedef
          if (isUserDefinedType(rset.getString(6))){
                if (notInList(addedTypes,
                                    rset.getString(9) + CacheConstants.NS_SEP + rset.getString(4))){
                    unresolvedTypes.add(rset.getString(9) + CacheConstants.NS_SEP + rset.getString(4));
                }
          }

        } // get a ComplexTagAttr


      } // end of try block

        finally {
          if (rset != null) {
            rset.close();
          }
          if (pstmt != null) {
            pstmt.close();
          }
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
       }
     } // complex tags of all types

      // ArrType-Oper Mapping
      try {
        // now build the package-map from WFS_PROC_MAP$
        // map each array type name to its package name
        cmd = " select ARRTYPENAME, PACKAGENAME from MDSYS.WFS_PROC_MAP$";
        pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
        logger.finest("DB Command : " + cmd);
        rset = (OracleResultSet)pstmt.executeQuery();
        String arrTypeName;
        // The whole mapping table is read regardless of ft_ids. Entries are overwritten by array
        // type name and never removed.
        while (rset.next()) {
          arrTypeName = rset.getString(1);
          // Package names are validated against the object name limit before caching, so only
          // names that pass checkSQLName reach wfsCollectionTypePackageMap.
          String packageName = Util.checkSQLName(rset.getString(2),CacheConstants.ObjNameMaxLen);
          wfsCollectionTypePackageMap.put(arrTypeName, packageName);
        }


      } finally {
        // The writer lock is released before the statement is closed, and only when this call took
        // it.
        if (getWriterLock){
            writerMDUnLock();
        }
        if (rset != null) {
          rset.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
      }
    }

  }

  /**
   * This returns null when there is no separator or it is the first character. Otherwise it
   * returns the text before the first separator.
   */
  public static String getNsUrlSegment(String fullName) {
    int i = fullName.indexOf(CacheConstants.NS_SEP);
    if (i == -1)
      return null;
    if (i == 0)
      return null;

    String ns = fullName.substring(0, i);
    if (ns.equals(WFSConstants.NULL))
      return WFSConstants.NULL;
    return ns;
  }

  /**
   * The namespace prefix up to the first separator and any "[...]" suffix are both dropped.
   */
  public String getNameSegment(String fullName) {
    int i = fullName.indexOf(CacheConstants.NS_SEP);
    int j = fullName.indexOf('[');
    if (j == -1) { // no bracket suffix
      if (i == -1)
        return fullName;
      return fullName.substring(i + CacheConstants.NS_SEP.length());
    } else {
      if (i == -1)
        return fullName.substring(0, j);
      return fullName.substring(i + CacheConstants.NS_SEP.length(), j);
    }
  }

  /**
   * A type name containing DOT, such as a schema-qualified name, counts as user defined.
   */
  boolean isUserDefinedType(String jdbcType) {
    if (jdbcType == null)
      return false;
    if (jdbcType.indexOf(CacheConstants.DOT) > -1)
      return true;
    return false;
  }

  @SuppressWarnings("deprecation")
public void bindInputParams(Connection conn, OraclePreparedStatement pstmt,
			ArrayList bindInputParams) throws SQLException {
		// nothing to bind when there are no parameters
		if (bindInputParams == null || bindInputParams.size() == 0)
			return;

		// JDBC parameters are 1-based, so list position i binds placeholder i + 1. The list order
		// must match the placeholder order in the criteria.
		for (int i = 0; i < bindInputParams.size(); i++) {
			CacheItem item = (CacheItem) (bindInputParams.get(i));

			if (item.getType() == Types.VARCHAR) {
				pstmt.setString(i + 1, item.strVal());
			} else if (item.getType() == Types.FLOAT) {
				pstmt.setFloat(i + 1, ((Float) item.getContent())
						.floatValue());

			} else if (item.getType() == Types.DOUBLE) {
				pstmt.setDouble(i + 1, ((Double) item.getContent())
						.doubleValue());

			} else if (item.getType() == Types.REAL) {
				// REAL content must be a BigDecimal, which matches what getCacheItem stores for
				// REAL.
				pstmt.setBigDecimal(i + 1, (BigDecimal) item.getContent());
			} else if (item.getType() == Types.INTEGER
					|| item.getType() == Types.NUMERIC) {

				// The content class is compared by exact name. An INTEGER or NUMERIC item holding
				// any class other than Integer, NUMBER or Double is not bound.
				if (item.getContent().getClass().getName().equals(
						"java.lang.Integer")) {
					pstmt.setInt(i + 1, ((Integer) item.getContent())
							.intValue());
				} else if (item.getContent().getClass().getName().equals(
						"oracle.sql.NUMBER")) {
					pstmt.setNUMBER(i + 1, (NUMBER) item.getContent());

				} else if (item.getContent().getClass().getName().equals(
						"java.lang.Double")) {
					pstmt.setDouble(i + 1, ((Double) item.getContent())
							.doubleValue());
				}

			} else if (item.getType() == CacheConstants.SPATIAL_TYPE) {
				// The geometry is converted to a database object through the descriptors of this
				// connection, fetched on each spatial parameter.
				Object[] oraData = JGeometry.getOracleDescriptors(conn);
				pstmt.setObject(i + 1, JGeometry.store((JGeometry) item
						.getContent(), conn, oraData));
			} else if (item.getType() == CacheConstants.XML_TYPE) {
				pstmt.setObject(i + 1, (XMLType) item.getContent());
			} else if (item.getType() == Types.TIMESTAMP
					|| item.getType() == Types.DATE
					|| item.getType() == OracleTypes.TIMESTAMPTZ
					|| item.getType() == OracleTypes.TIMESTAMPLTZ) {
				pstmt.setTimestamp(i + 1, (Timestamp) item.getContent());
			} else if (item.getType() == Types.ROWID) {
				pstmt.setROWID(i + 1, (ROWID) item.getContent());
			} else if (item.getType() == Types.ARRAY) {
				pstmt.setObject(i + 1, (ARRAY) item.getContent());
			}
		}
	}





  public void loadTable(String fid, String dsName, Connection conn)
      throws SQLException {
    loadTable(fid, dsName, conn, null, null);
  }

  @SuppressWarnings("unchecked")
public void loadTable(String fid, String dsName, Connection conn,
			String selectCriteria, ArrayList bindVarsCntrPar)
      throws SQLException {
    String origDsName = dsName;
    // The feature type key fid + NS_SEP + name maps to the "owner.table" name. The content and
    // column caches are keyed by that mapped name, while the feature type lookups keep using
    // origDsName.
    dsName = (String) (featureTypeTableMap.get(fid + CacheConstants.NS_SEP
        + dsName));

    String owner   = null;
    String table   = null;

    // The content table is created here, before the formatted branch below, because
    // loadTableFormatted only looks it up and needs it to exist already.
    Hashtable cacheTable = (Hashtable) (featuretableContent.get(dsName));
    if (cacheTable == null) {
      cacheTable = new Hashtable();
      featuretableContent.put(dsName, cacheTable);
    }

    // dsName must be "owner.table". Each pass consumes two tokens, so with more parts the last
    // pair wins.
    StringTokenizer st = new StringTokenizer(dsName, ".");
    String tmpStr = null;
    while (st.hasMoreTokens()) {
      // owner.table
      tmpStr = st.nextToken();
      owner = tmpStr;
      tmpStr = st.nextToken();
      table = tmpStr;
    }

    this.cacheTable(dsName);
    // The formatted path is taken only for a feature type that is not document based and has at
    // least one formatted key column.
    if (isDocBasedFeatureType(fid + CacheConstants.NS_SEP + origDsName) == false
        && getFeatureTypeFormattedKeyCols(fid + CacheConstants.NS_SEP
            + origDsName) != null
        && getFeatureTypeFormattedKeyCols(
            fid + CacheConstants.NS_SEP + origDsName).size() > 0) {
      loadTableFormatted(fid, origDsName, conn, selectCriteria,
          bindVarsCntrPar);
      return;
    }

    logger.finest(owner + " : " + table);
    logger.finest("select criteria: " + selectCriteria);
    if (bindVarsCntrPar != null)
      logger.finest("bindParams size: " + bindVarsCntrPar.size());

    OraclePreparedStatement pstmt = null;
    OracleResultSet rs = null;
    String orgCmd = null;
    try {
      // Owner and table are checked against ObjNameMaxLen before being concatenated, since
      // identifiers cannot be bound. selectCriteria goes in as text, and its values are bound
      // through bindVarsCntrPar.
      table = Util.checkSQLName(table, CacheConstants.ObjNameMaxLen);
      owner = Util.checkSQLName(owner, CacheConstants.ObjNameMaxLen);
      if (selectCriteria == null) {
        orgCmd = "select * from " + owner + "." + table;
        pstmt = (OraclePreparedStatement) (conn).prepareStatement(orgCmd);
        logger.finest("DB Command : " + orgCmd);
        logger.finest("before execute : " + orgCmd);
      } else {
        // The alias t is added only when there is a where clause, so the criteria can refer to t.
        orgCmd = "select * from " + owner + "." + table + " t"
            + " where " + selectCriteria;
        pstmt = (OraclePreparedStatement) (conn).prepareStatement(orgCmd);
        logger.finest("DB Command : " + orgCmd);
        WSProperties.logBindParams(logger, bindVarsCntrPar);
        this.bindInputParams(conn, pstmt, bindVarsCntrPar);
        logger.finest("before execute : " + orgCmd);
      }
      rs = (OracleResultSet) pstmt.executeQuery();
      logger.finest("after execute : select * from " + owner +
          "." + table);

      ResultSetMetaData rsmd = rs.getMetaData();
      ArrayList colTypes = new ArrayList();
      ArrayList colNames = new ArrayList();

      ArrayList pKeyCols = getPrimaryKeyCols(fid + CacheConstants.NS_SEP + origDsName);

      for (int k = 1; k <= rsmd.getColumnCount(); k++) {
        colTypes.add(new Integer(WFSUtil
            .convertColumnTypeToJDBCOracleTypes(rsmd.getColumnTypeName(k))));
        colNames.add(rsmd.getColumnName(k));
      }

      // The column list is stored per mapped table name, and a later load of the same table
      // replaces it.
      featuretableColumnIndex.put(dsName, colNames);
      int i = 0;
      while (rs.next()) {
        Hashtable rowHash = new Hashtable();
        String keyValue = "";
        // for each column of the row
        for (int j = 0; j < colTypes.size(); j++) {
          CacheItem cell = null;
          int aType = ((Integer) colTypes.get(j)).intValue();
          String colName = (String) colNames.get(j);
          cell = getCacheItem(rs, j + 1, aType, findXMLTypeInfo(fid,
              origDsName, colName));
          // The row key joins the key column values in result-set column order, not in the
          // declared key order, with PK_SEPARATOR between them. For example, ID=7 and REGION=N
          // give "7", PK_SEPARATOR, "N". Matching is exact and case-sensitive against the metadata
          // column name.
          if (isPartOfPrimaryKey(colName, pKeyCols)) {
            // append to the key value
            if (keyValue.equals(""))
              keyValue = cell.strVal();
            else
              keyValue = keyValue + CacheConstants.PK_SEPARATOR + cell.strVal();
          }
          logger.finest(" colName : " + colName);
          if (cell != null && cell.getContent() != null)
            logger.finest(" cacheCellContent : "
                + cell.getContent().getClass().getName());
          rowHash.put(colName, cell);
        }
        logger.finest("P Key: " + keyValue);
        // A row whose key equals an earlier row's key replaces it. With no key columns every key
        // is "", so only the last row stays in the cache.
        cacheTable.put(keyValue, rowHash);
      }
    } finally {
      // The result set is closed before its statement. The statement is then cleared from the
      // server's statement cache using the same SQL text, which is still null if the failure came
      // before prepare.
      if (rs != null)
        rs.close();
      if (pstmt != null)
        pstmt.close();
      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, orgCmd, true);
    }
    logger.finest("----------------- load table successful-- ");
  }

  @SuppressWarnings("unchecked")
public void loadTableFormatted(String fid, String dsName, Connection conn,
			String selectCriteria, ArrayList bindVarsCntrPar)
      throws SQLException {
    String origDsName = dsName;
    dsName = (String) (featureTypeTableMap.get(fid + CacheConstants.NS_SEP
        + dsName));

    String owner   = null;
    String table   = null;

    // The table is not created here. loadTable must already have put an entry for dsName into
    // featuretableContent.
    Hashtable cacheTable = (Hashtable) (featuretableContent.get(dsName));

    StringTokenizer st = new StringTokenizer(dsName, ".");
    String tmpStr = null;
    while (st.hasMoreTokens()) {
      // owner.table
      tmpStr = st.nextToken();
      owner = tmpStr;
      tmpStr = st.nextToken();
      table = tmpStr;
    }

    logger.finest(owner + " : " + table);
    logger.finest("select criteria: " + selectCriteria);
    if (bindVarsCntrPar != null)
      logger.finest("bindParams size: " + bindVarsCntrPar.size());

    OraclePreparedStatement pstmt = null;
    OracleResultSet rs = null;
    String orgCmd = "";
    // The select list is the formatted key expression followed by every attribute column. Its
    // order fixes the column indexes used in the loop below.
    String otherKeys = getFormattedKeyCols(fid + CacheConstants.NS_SEP
        + origDsName);
    ArrayList cols = getAllColNames(fid + CacheConstants.NS_SEP + origDsName);
    for (int i = 0; i < cols.size(); i++)
      otherKeys = otherKeys + ", " + (String) cols.get(i);

    String orgCmd1 = null;
    try {
      table = Util.checkSQLName(table, CacheConstants.ObjNameMaxLen);
      owner = Util.checkSQLName(owner, CacheConstants.ObjNameMaxLen);
      if (selectCriteria == null) {
        orgCmd1 = "select " + otherKeys + "  from " + owner + "." + table;
        pstmt = (OraclePreparedStatement) (conn).prepareStatement(orgCmd1);
        logger.finest("DB Command : " + orgCmd1);
        logger.finest("before execute : " + orgCmd1);
      } else {
        orgCmd1 = "select " + otherKeys + " from " + owner + "." + table + " t"
            + " where " + selectCriteria;
        pstmt = (OraclePreparedStatement) (conn).prepareStatement(orgCmd1);
        logger.finest("DB Command : " + orgCmd1);
        WSProperties.logBindParams(logger, bindVarsCntrPar);
        this.bindInputParams(conn, pstmt, bindVarsCntrPar);
        logger.finest("before execute : " + orgCmd1);
      }
      rs = (OracleResultSet) pstmt.executeQuery();
      logger.finest("after execute : select " + otherKeys + "  from " + owner +
          "." + table);

      ResultSetMetaData rsmd = rs.getMetaData();
      ArrayList colTypes = new ArrayList();
      ArrayList colNames = new ArrayList();

      getPrimaryKeyCols(fid + CacheConstants.NS_SEP + origDsName);

      for (int k = 1; k <= rsmd.getColumnCount(); k++) {
        colTypes.add(new Integer(WFSUtil
            .convertColumnTypeToJDBCOracleTypes(rsmd.getColumnTypeName(k))));
        colNames.add(rsmd.getColumnName(k));
      }

      featuretableColumnIndex.put(dsName, colNames);
      int i = 0;
      while (rs.next()) {
        Hashtable rowHash = new Hashtable();
        String keyValue = "";
        // for each column of the row; the first one is the formatted key
        for (int j = 0; j < colTypes.size(); j++) {
          CacheItem cell = null;
          int aType = ((Integer) colTypes.get(j)).intValue();
          String colName = (String) colNames.get(j);
          // Column 1 is always the formatted key expression, because it leads the select list. It
          // becomes the row key and is kept out of rowHash.
          if (j == 0) {
            cell = getCacheItem(rs, j + 1, aType, null);
            keyValue = cell.strVal();
            // FID_STR is overwritten on every row, so after the loop it holds the key cell of the
            // last row read.
            cacheTable.put(CacheConstants.FID_STR, cell);
          } else {
            cell = getCacheItem(rs, j + 1, aType, findXMLTypeInfo(fid,
                origDsName, colName));
            rowHash.put(colName, cell);
          }
        }
        logger.finest("P Key: " + keyValue);
        cacheTable.put(keyValue, rowHash);
      }
    } finally {
      if (rs != null)
        rs.close();
      if (pstmt != null)
        pstmt.close();
      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, orgCmd1, true);
    }
    logger.finest("----------------- load table successful-- ");
  }

  // find the attribute type and its namespace url for a column, if any
  public String[] findXMLTypeInfo(String fid, String dsName, String cName) {
    // first look in the tags
    String[] res = null;
    // There are three lookups, in order: tags, then attributes, then attributes of each tag, keyed
    // by the feature key, FIELD_SEP, the tag namespace, NS_SEP and the tag name. The first column
    // match wins, and matching ignores case. The result holds the type in [0] and its namespace
    // URL in [1], or null when nothing matches.
    ArrayList tagHolders = (ArrayList) (getFeatureTypeTags().get(fid
        + CacheConstants.NS_SEP + dsName));
    if (tagHolders != null) {

      for (int i = 0; i < tagHolders.size(); i++)
      {
        Hashtable atagHolder = (Hashtable) (tagHolders.get(i));
        String cname = (String) (atagHolder.get(CacheConstants.COLUMNNAME));
        if (cname.toUpperCase().equals(cName.toUpperCase())) {
          res = new String[2];
          res[0] = (String) (atagHolder.get(CacheConstants.ATTRTYPE));
          res[1] = (String) (atagHolder.get(CacheConstants.ATTRTYPENSURL));
          logger.finest("res[0]: " + res[0]);
          logger.finest("res[1]: " + res[1]);
          return res;
        }
      }
    }
    tagHolders = (ArrayList) (getFeatureTypeAttrs().get(fid
        + CacheConstants.NS_SEP + dsName));
    if (tagHolders != null) {
      for (int i = 0; i < tagHolders.size(); i++)
      {
        Hashtable atagHolder = (Hashtable) (tagHolders.get(i));
        String cname = (String) (atagHolder.get(CacheConstants.COLUMNNAME));
        if (cname.toUpperCase().equals(cName.toUpperCase())) {
          res = new String[2];
          res[0] = (String) (atagHolder.get(CacheConstants.ATTRTYPE));
          res[1] = (String) (atagHolder.get(CacheConstants.ATTRTYPENSURL));
          return res;
        }
      }
    }

    // now look for the tag attrs
    ArrayList tagAttrHolders = (ArrayList) (getFeatureTypeTags().get(fid
        + CacheConstants.NS_SEP + dsName));
    if (tagAttrHolders != null) {
      for (int i = 0; i < tagAttrHolders.size(); i++) {
        Hashtable atagHolder = (Hashtable) (tagAttrHolders.get(i));
        String plainName = (String) (atagHolder.get(CacheConstants.ATTRNAME));
        String ns = (String) (atagHolder.get(CacheConstants.ATTRNAMENSURL));
        tagHolders = (ArrayList) (getFeatureTypeTagAttrs().get(fid
            + CacheConstants.NS_SEP + dsName + CacheConstants.FIELD_SEP + ns +
            CacheConstants.NS_SEP + plainName));
        if (tagHolders != null) {
          for (int k = 0; k < tagHolders.size(); k++) {
            Hashtable atagHolder1 = (Hashtable) (tagHolders.get(k));
            String cname = (String) (atagHolder1
                .get(CacheConstants.COLUMNNAME));
            if (cname.toUpperCase().equals(cName.toUpperCase())) {
              res = new String[2];
              res[0] = (String) (atagHolder1.get(CacheConstants.ATTRTYPE));
              res[1] = (String) (atagHolder1.get(CacheConstants.ATTRTYPENSURL));
              return res;
            }
          }
        }
      }
    }
    return res;

  }

  /**
   * dsName here is the full feature type key (fid + NS_SEP + name), not the table name, and it
   * must have an entry in featureTypeTable. Tokens are trimmed, and each character of PK_SEPARATOR
   * acts as a delimiter, so empty tokens are dropped.
   */
  public ArrayList getPrimaryKeyCols(String dsName) {
    String table = (String) (featureTypeTableMap.get(dsName));

    String keyCols = (String) ((Hashtable) (featureTypeTable.get(dsName)))
        .get(CacheConstants.PRIMARY_KEY);
    StringTokenizer st = new StringTokenizer(keyCols, CacheConstants.PK_SEPARATOR);
    ArrayList res = new ArrayList();
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      res.add(token);
    }
    return res;
  }

  public boolean isPartOfPrimaryKey(String colName, ArrayList pKeyCols) {
    for (int k = 0; k < pKeyCols.size(); k++)
      if (colName.equals((String) (pKeyCols.get(k))))
        return true;

    return false;
  }

  boolean isInArrayList(String UStr, ArrayList ulList) {

    for (int i = 0; i < ulList.size(); i++) {
      String aStr = (String) (ulList.get(i));
      if (UStr.equals(aStr))
        return true;
    }
    return false;
  }

  public CacheItem getCacheItem(OracleResultSet rs1, int colLoc, int aType,
                                String[] typeInfo) throws SQLException {
    return getCacheItem(rs1, colLoc, aType, typeInfo, null);
  }

  public CacheItem getCacheItem(OracleResultSet rs1, int colLoc, int aType,
                                String[] typeInfo, WFSRequest request) throws SQLException {
    // The type is set before reading, so a cell whose read fails or is skipped still carries its
    // column type, with content left unset.
    CacheItem cacheCell = new CacheItem(request);
    cacheCell.setType(aType);
    if (aType == CacheConstants.SPATIAL_TYPE) {
      try {
        // Read errors for geometry, STRUCT, ARRAY, BLOB and CLOB are logged and swallowed, and the
        // cell is still returned.
        cacheCell.setContent(JDBCUtil.getOracleSTRUCT(rs1, colLoc));
      } catch (Exception e) {
        logger.error("Exception: " + e.getMessage());
        e.printStackTrace();
      }

    } else if (aType == OracleTypes.INTEGER)
    {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(new Integer(rs1.getNUMBER(colLoc).intValue()));
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.BIGINT) {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(rs1.getNUMBER(colLoc).bigIntegerValue());
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.FLOAT) {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(new Float(rs1.getNUMBER(colLoc).floatValue()));
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.REAL) {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(rs1.getNUMBER(colLoc).bigDecimalValue());
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.DOUBLE) {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(new Double(rs1.getNUMBER(colLoc).doubleValue()));
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.NUMERIC      || aType == OracleTypes.NUMBER) {
      // the attribute type, if known, refines the numeric type
      if (typeInfo == null) {
        if (rs1.getNUMBER(colLoc) != null)
          cacheCell.setContent(new Integer(rs1.getNUMBER(colLoc).intValue()));
        else
          cacheCell.setContent(null);

      } else if (typeInfo[0].equals("integer")
          || typeInfo[0].equals("positiveInteger")
          || typeInfo[0].equals("negativeInteger")
          || typeInfo[0].equals("nonNegativeInteger")
          || typeInfo[0].equals("nonPositiveInteger")
          || typeInfo[0].equals("int")
          || typeInfo[0].equals("unsignedInt") ||
          // short, unsignedShort, byte and unsignedByte
          // are read as integers as well
          typeInfo[0].equals("short")
          || typeInfo[0].equals("unsignedShort")
          || typeInfo[0].equals("byte")
          || typeInfo[0].equals("unsignedByte")
          // boolean may be stored in database as an integer
          || typeInfo[0].equals("boolean")) {
        if (rs1.getNUMBER(colLoc) != null)
          cacheCell.setContent(new Integer(rs1.getNUMBER(colLoc).intValue()));
        else
          cacheCell.setContent(null);

      } else if (typeInfo[0].equals("decimal")) {
        if (rs1.getNUMBER(colLoc) != null)
          cacheCell.setContent(rs1.getNUMBER(colLoc).bigDecimalValue());
        else
          cacheCell.setContent(null);

      }

      else if (typeInfo[0].equals("float")) {
        if (rs1.getNUMBER(colLoc) != null)
          cacheCell.setContent(new Float(rs1.getNUMBER(colLoc).floatValue()));
        else
          cacheCell.setContent(null);

      }

      else if (typeInfo[0].equals("double")) {
        if (rs1.getNUMBER(colLoc) != null)
          cacheCell.setContent(new Double(rs1.getNUMBER(colLoc)
              .doubleValue()));
        else
          cacheCell.setContent(null);

      }

    } else if (aType == OracleTypes.DECIMAL) {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(rs1.getNUMBER(colLoc).bigDecimalValue());
      else
        cacheCell.setContent(null);
    }

    else if (aType == OracleTypes.VARCHAR || aType == OracleTypes.CHAR) {
      if (rs1.getCHAR(colLoc) != null)
        cacheCell.setContent(rs1.getCHAR(colLoc).stringValue());
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.LONGVARCHAR) {
      if (rs1.getCHAR(colLoc) != null)
        cacheCell.setContent(rs1.getCHAR(colLoc).stringValue());
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.DATE) {
      cacheCell.setContent(rs1.getTimestamp(colLoc));

    } else if (aType == OracleTypes.TIME) {
      cacheCell.setContent(rs1.getTimestamp(colLoc));

    } else if (aType == OracleTypes.TIMESTAMP) {
      cacheCell.setContent(rs1.getTimestamp(colLoc));

    } else if (aType == OracleTypes.TIMESTAMPLTZ) {
      cacheCell.setContent(rs1.getTimestamp(colLoc));

    } else if (aType == OracleTypes.TIMESTAMPTZ) {
      cacheCell.setContent(rs1.getTimestamp(colLoc));

    }

    else if (aType == OracleTypes.LONGVARBINARY) {
      cacheCell.setContent(rs1.getBytes(colLoc));

    } else if (aType == OracleTypes.BINARY) {
      cacheCell.setContent(rs1.getBytes(colLoc));

    } else if (aType == OracleTypes.VARBINARY) {
      cacheCell.setContent(rs1.getBytes(colLoc));

    } else if (aType == OracleTypes.ROWID) {
      cacheCell.setContent(rs1.getROWID(colLoc));

    } else if (aType == OracleTypes.BLOB) {

      try {
        logger.finest("CacheManager.getCacheItem setContent(Blob)");
        cacheCell.setContent(rs1.getBlob(colLoc));
      } catch (java.lang.Exception e) {
        logger.error("Exception: " + e.getMessage());
        e.printStackTrace();
      }

    } else if (aType == OracleTypes.CLOB) {

      try {
        logger.finest("CacheManager.getCacheItem setContent(Clob)");
        cacheCell.setContent(rs1.getClob(colLoc));
      } catch (java.lang.Exception e) {
        logger.error("Exception: " + e.getMessage());
        e.printStackTrace();
      }

    }

    else if (aType == OracleTypes.BFILE) {
      cacheCell.setContent(rs1.getBFILE(colLoc));

    } else if (aType == OracleTypes.STRUCT) {
      try {
        cacheCell.setContent(JDBCUtil.getOracleSTRUCT(rs1, colLoc));
      } catch (Exception e) {
        logger.error("Exception: " + e.getMessage());
        e.printStackTrace();

      }
    } else if (aType == OracleTypes.ARRAY) {

      try {
        ARRAY array = null;
        array = JDBCUtil.safeCastARRAY(rs1, colLoc);
        cacheCell.setContent(array);
      } catch (Exception e) {
        logger.error("Exception: " + e.getMessage());
        e.printStackTrace();
      }

    } else if (aType == OracleTypes.OPAQUE || aType == CacheConstants.XML_TYPE) {
      // it may be XMLType
      cacheCell.setType(CacheConstants.XML_TYPE );
      if (rs1.getOPAQUE(colLoc) != null
          && rs1.getOPAQUE(colLoc).getDescriptor().descType().indexOf("XMLTYPE") > -1) {
        XMLType xml = null;
        xml = XMLType.createXML(rs1.getOPAQUE(colLoc));
        cacheCell.setContent(xml);
      }

    } else if (aType == OracleTypes.RAW) {

      cacheCell.setContent(rs1.getRAW(colLoc));
    } else if (aType == OracleTypes.REF) {

      cacheCell.setContent(rs1.getREF(colLoc));
    } else if (aType == OracleTypes.BINARY_FLOAT) {

      // Unlike the other numeric branches, a null value here does not call setContent.
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(new Float(rs1.getNUMBER(colLoc).floatValue()));
    } else if (aType == OracleTypes.BINARY_DOUBLE) {

      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(new Double(rs1.getNUMBER(colLoc).doubleValue()));
    }

    return cacheCell;

  }

//------------------------------------------------------------------------------------
  // Common Cache Manager Functions
//------------------------------------------------------------------------------------  
  public CacheItem getCacheItem(OracleResultSet ocirslt, int colIdx, int colType, String[] docIDPathTags,
                                WFSRequest request, Query query, Connection conn)
    throws SQLException
  {
    CacheItem cacheItem = new CacheItem(request);
    cacheItem.setType(colType);
    cacheItem.setContent(null);

    if (colType == CacheConstants.SPATIAL_TYPE)
    {
      STRUCT geomStruct = null;
      try
      {
        logger.finest("CacheManager.getCacheItem i:" + colIdx);
        geomStruct = JDBCUtil.getOracleSTRUCT(ocirslt, colIdx);
      }
      catch (Exception ex)
      {
        logger.error("Exception: " + ex.getMessage());
        ex.printStackTrace();
      }

      // WFS 1.1.0: transform the geometry into the SRS requested by the query
      if (request.getVersion().equalsIgnoreCase("1.1.0") && geomStruct != null)
      {
        JGeometry rsGeom = JGeometry.load(geomStruct);
        logger.finest("CacheManager.getCacheItem rsGeom:" + rsGeom.toStringFull());
        int rsSrid = rsGeom.getSRID();
        int reqSrid = -1;
        String srsName = query.getSrsName();
        if (srsName != null)
        {
          // The SRID is taken from the text after the last ':' following "EPSG", so "EPSG:4326"
          // and "EPSG::4326" both give 4326; a non-numeric tail makes Integer.valueOf throw
          // NumberFormatException.
          String srsPart = srsName.substring(srsName.indexOf("EPSG"));
          if (srsPart != null)
          {
            // the SRID is the part after the last ':'
            while (srsPart.indexOf(":") != -1)
            {
              srsPart = srsPart.substring(srsPart.indexOf(":") + 1);
              if (srsPart.indexOf(":") == -1)
              {
                reqSrid = Integer.valueOf(srsPart);
              }
            }
          }
          logger.finest("CacheManager.getCacheItem reqSRID:" + reqSrid);
          // Transforms only when an SRID was parsed and it differs from the stored one; otherwise
          // the content stays null and the original geometry is used below.
          if (reqSrid != rsSrid && reqSrid != -1)
          {
            JGeometry trRsGeom = WFSUtilDAO.transformGeom(conn, rsGeom, Integer.toString(reqSrid));
            logger.finest("CacheManager.getCacheItem trRsGeom:" + trRsGeom.toStringFull());
            cacheItem.setContent(JGeometry.store(trRsGeom, conn));
          }
        }
      }
      // Falls back to the untransformed STRUCT, which is still null if loading it failed above, so
      // a failed load yields an item with null content rather than an exception.
      if (cacheItem.isEmpty())
      {
        cacheItem.setContent(geomStruct);
      }
      return cacheItem;
    }
    // Non-spatial columns are handled by the overload without SRS handling.
    return getCacheItem(ocirslt, colIdx, colType, docIDPathTags, request);
  }

  public String getPrimaryKeyColType(String featureType)
  {
    ArrayList pkColumns = getPrimaryKeyColumn(featureType);
    String pkColType = "";

    ArrayList ftTags = (ArrayList)getFeatureTypeTags().get(featureType);
    for (int i = 0; i < ftTags.size(); i++)
    {
      Hashtable tagInfo = (Hashtable)ftTags.get(i);
      String attrType = (String)tagInfo.get(CacheConstants.ATTRTYPE);
      String colName = (String)tagInfo.get(CacheConstants.COLUMNNAME);
      // Types are appended in the order the columns appear in the tag list and then in the
      // attribute list, not in the order of the primary key definition.
      if (isInArrayList(colName, pkColumns))
      {
        if (pkColType.equals(""))
          pkColType = attrType;
        else
          pkColType = pkColType + CacheConstants.PK_SEPARATOR + attrType;
      }
    }

    ArrayList ftAttrs = (ArrayList)getFeatureTypeAttrs().get(featureType);
    if (ftAttrs != null && ftAttrs.size() > 0)
    {
      for (int i = 0; i < ftAttrs.size(); i++)
      {
        Hashtable attrInfo = (Hashtable)ftAttrs.get(i);
        String colName = (String)attrInfo.get(CacheConstants.COLUMNNAME);
        String attrType = (String)attrInfo.get(CacheConstants.ATTRTYPE);
        if (isInArrayList(colName, pkColumns))
        {
          if (pkColType.equals(""))
            pkColType = attrType;
          else
            pkColType = pkColType + CacheConstants.PK_SEPARATOR + attrType;
        }
      }
    }

    // Null means no column of the feature type is part of the primary key.
    if (pkColType.equals(""))
      return null;
    return pkColType;
  }

  public ArrayList lookupCache(String featureTypeNsStr, String featureTypeNameStr, 
                               ArrayList cacheRecordIds)
  {
    // The feature type key is the namespace, NS_SEP and the name, the same form used for
    // featureTypeTableMap.
    return lookupCache(featureTypeNsStr+CacheConstants.NS_SEP+featureTypeNameStr, 
                       cacheRecordIds);
  }

  // Selects the primary keys of the given records from the database and
  // looks them up in the cache
  public ArrayList lookupCache(String featureTypeNsStr, String featureTypeNameStr,
                               ArrayList cacheRecordIds, Connection conn)
    throws SQLException, CacheException
  {
    String featureTypeStr = featureTypeNsStr + CacheConstants.NS_SEP + featureTypeNameStr;
    String tableName = (String)featureTypeTableMap.get(featureTypeStr);
    ArrayList bindValues = new ArrayList();
    ArrayList pkColumns = getPrimaryKeyColumn(featureTypeStr);
    ArrayList pkColumnTypes = getPrimaryKeyColumnType(featureTypeStr);
    boolean firstRecord = true;

    String pkColList = "";
    for (int i = 0; i < pkColumns.size(); i++)
    {
      if (i < pkColumns.size() - 1)
        pkColList = pkColList + " " + (String)pkColumns.get(i) + ",";
      else
        pkColList = pkColList + " " + (String)pkColumns.get(i);
    }

    String sqlStr = " select " + pkColList + " from " + tableName + " where ";
    // Builds one parenthesised AND group per record id, joined by OR; with key columns A,B and two
    // ids the clause is "( A = ? and B = ? ) OR ( A = ? and B = ? )" and four values are bound.
    for (int i = 0; i < cacheRecordIds.size(); i++)
    {
      if (!firstRecord)
        sqlStr = sqlStr + " OR ";
      // Bind values are appended in the same order as the placeholders written just below, so the
      // two must stay in step.
      getBindParamValue((String)cacheRecordIds.get(i), pkColumnTypes, bindValues);
      for (int j = 0; j < pkColumns.size(); j++)
      {
        if (j == 0)
          sqlStr = sqlStr + " ( " + (String)pkColumns.get(j) + " = ? ";
        else
          sqlStr = sqlStr + " and " + (String)pkColumns.get(j) + " = ? ";
      }
      sqlStr = sqlStr + " ) ";
      firstRecord = false;
    }

    OraclePreparedStatement stmt = null;
    OracleResultSet rs = null;
    ArrayList foundIds;
    try
    {
      stmt = (OraclePreparedStatement)conn.prepareStatement(sqlStr);
      bindInputParams(conn, stmt, bindValues);
      logger.finest("DB Command : " + sqlStr);
      WSProperties.logBindParams(logger, bindValues);
      rs = (OracleResultSet)stmt.executeQuery();

      ResultSetMetaData metaData = rs.getMetaData();
      int[] colTypes = new int[pkColumns.size()];
      for (int i = 0; i < pkColumns.size(); i++)
      {
        colTypes[i] = WFSUtil.convertColumnTypeToJDBCOracleTypes(metaData.getColumnTypeName(i + 1));
      }

      foundIds = new ArrayList();
      while (rs.next())
      {
        // The key string is rebuilt in the same form as the cache keys: numbers through
        // NUMBER.stringValue, character columns as text, joined by PK_SEPARATOR_VAL.
        String pkVal = "";
        boolean firstCol = true;
        for (int j = 0; j < pkColumns.size(); j++)
        {
          // 12 = VARCHAR, 1 = CHAR
          if (firstCol)
          {
            if (colTypes[j] != 12 && colTypes[j] != 1)
              pkVal = pkVal + rs.getNUMBER(j + 1).stringValue();
            else
              pkVal = pkVal + rs.getString(j + 1);
            firstCol = false;
          }
          else if (colTypes[j] != 12 && colTypes[j] != 1)
            pkVal = pkVal + CacheConstants.PK_SEPARATOR_VAL + rs.getNUMBER(j + 1).stringValue();
          else
            pkVal = pkVal + CacheConstants.PK_SEPARATOR_VAL + rs.getString(j + 1);
        }
        foundIds.add(pkVal);
      }
    }
    finally
    {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
      // Runs on every exit path after the statement is closed, so the cached statement for this
      // SQL text is cleared even when the query fails.
      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlStr, true);
    }
    // Ids come back in database row order, not in the order of cacheRecordIds.
    return lookupCache(featureTypeStr, foundIds);
  }

  // Selects the primary keys of the records matching the filter node and
  // looks them up in the cache
  public ArrayList lookupCache(String featureTypeNsStr, String featureTypeNameStr,
                               Node filterNode, ArrayList filterArgs, Connection conn,
                               Hashtable nsTable)
    throws SQLException, DataException, CacheException, WFSException
  {
    String featureTypeStr = featureTypeNsStr + CacheConstants.NS_SEP + featureTypeNameStr;
    String tableName = (String)featureTypeTableMap.get(featureTypeStr);
    ArrayList bindValues = new ArrayList();
    // The alias "t" passed here must match the alias given to the table in the SQL built below.
    String whereClause = generateWhereClause(conn, filterNode, featureTypeStr, "t", filterArgs,
                                             bindValues, nsTable);
    ArrayList pkColumns = getPrimaryKeyColumn(featureTypeStr);

    String pkColList = "";
    for (int i = 0; i < pkColumns.size(); i++)
    {
      if (i < pkColumns.size() - 1)
        pkColList = pkColList + " " + (String)pkColumns.get(i) + ",";
      else
        pkColList = pkColList + " " + (String)pkColumns.get(i);
    }

    String sqlStr;
    if (filterNode == null)
      sqlStr = " select " + pkColList + " from " + tableName + " t ";
    else
      sqlStr = " select " + pkColList + " from " + tableName + " t where " + whereClause;

    OraclePreparedStatement stmt = null;
    OracleResultSet rs = null;
    ArrayList foundIds;
    try
    {
      stmt = (OraclePreparedStatement)conn.prepareStatement(sqlStr);
      logger.finest("DB Command : " + sqlStr);
      // The where clause is used only when a filter is present, so values are bound only in that
      // case.
      if (filterNode != null)
      {
        bindInputParams(conn, stmt, bindValues);
        WSProperties.logBindParams(logger, bindValues);
      }
      rs = (OracleResultSet)stmt.executeQuery();

      ResultSetMetaData metaData = rs.getMetaData();
      int[] colTypes = new int[pkColumns.size()];
      for (int i = 0; i < pkColumns.size(); i++)
      {
        colTypes[i] = WFSUtil.convertColumnTypeToJDBCOracleTypes(metaData.getColumnTypeName(i + 1));
      }

      foundIds = new ArrayList();
      while (rs.next())
      {
        // Same key construction as the record-id overload; keys must match the form used by the
        // cache content.
        String pkVal = "";
        boolean firstCol = true;
        for (int j = 0; j < pkColumns.size(); j++)
        {
          // 12 = VARCHAR, 1 = CHAR
          if (firstCol)
          {
            if (colTypes[j] != 12 && colTypes[j] != 1)
              pkVal = pkVal + rs.getNUMBER(j + 1).stringValue();
            else
              pkVal = pkVal + rs.getString(j + 1);
            firstCol = false;
          }
          else if (colTypes[j] != 12 && colTypes[j] != 1)
            pkVal = pkVal + CacheConstants.PK_SEPARATOR_VAL + rs.getNUMBER(j + 1).stringValue();
          else
            pkVal = pkVal + CacheConstants.PK_SEPARATOR_VAL + rs.getString(j + 1);
        }
        foundIds.add(pkVal);
      }
    }
    finally
    {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlStr, true);
    }
    return lookupCache(featureTypeStr, foundIds);
  }
  
  public ArrayList lookupCache(String featureTypeStr, ArrayList cacheRecordIds)
  {
    ArrayList cacheRecords = null;
    
    // Maps the feature type key to its table name, which keys the cached rows.
    String tableidx = (String)featureTypeTableMap.get(featureTypeStr);
    
    Hashtable htcolumnContent = (Hashtable)featuretableContent.get(tableidx);
    for (int i = 0; i < cacheRecordIds.size(); i++)
    {
      // Do lookup within Hashtable
      logger.finest("cacheRecordIds.get(i): " + (String)cacheRecordIds.get(i));
      Hashtable htcolumnRowContent =
              (Hashtable)htcolumnContent.get((String)cacheRecordIds.get(i));

      if (htcolumnRowContent == null)
      {
        try {
          if (isInt((String)cacheRecordIds.get(i))) {
            // Numeric keys can be cached in double form, so an integer id like "5" that misses is
            // retried as "5.0"; errors in this retry are ignored and the row stays null.
            htcolumnRowContent = (Hashtable)htcolumnContent.get((String)cacheRecordIds.get(i)+ ".0");
          }
        }
        catch (Exception ex) {}
      }

      if (cacheRecords == null)
      {
        cacheRecords = new ArrayList();
      }      
      // A null is added for every id that is not cached, so each result position matches its id's
      // position; the method returns null, not an empty list, when no ids are given.
      cacheRecords.add(htcolumnRowContent);
    }
    return cacheRecords;
  }
  
  public void refreshCache(String featureTypeNsStr, 
                           String featureTypeNameStr,
                           Connection conn) 
    throws SQLException
  {
    // Reloads the feature type's table from the database into the cache.
    loadTable(featureTypeNsStr,featureTypeNameStr, conn); 
  }
  
  //==========================================================================
  // Utility Functions for Cache Manager and Operations
  //==========================================================================
    
  public Hashtable getFeatureTableContent()
  {
    return featuretableContent;
  }
  
  // returns the column types
  // key = column name
  // value = Integer column type
  public Hashtable getFeatureTableType(String featureType)
  {
    Hashtable featureTableColType = new Hashtable();
    Hashtable tableContent = (Hashtable)featuretableContent.get(featureType);
    Enumeration content = tableContent.keys();
    String tagId = null;
    
    // Look for the first ID since we only need ONE
    if (content.hasMoreElements())
    {
      tagId = (String)content.nextElement();
    }      
    
    Hashtable columnId = (Hashtable)tableContent.get(tagId);
    Enumeration columnItem = columnId.keys();
    while (columnItem.hasMoreElements())
    {
      String column = (String)columnItem.nextElement();
      CacheItem cacheItem = (CacheItem)columnId.get(column);
      featureTableColType.put(column, new Integer(cacheItem.getType()));
    }
        
    return featureTableColType;
  }
    
  public void printTable()
  {
    Enumeration keysEnum = featuretableColumnIndex.keys();
    String strKey = null;
    while (keysEnum.hasMoreElements())
    {
      strKey = (String)keysEnum.nextElement();
      ArrayList colList = (ArrayList)featuretableColumnIndex.get(strKey);
        
      for (int i = 0; i < colList.size(); i++)
      {
        String colName = (String)colList.get(i);
        logger.finest(i+" : "+colName);
      }
    }
    
    Enumeration colkeysEnum = featuretableContent.keys();
    String strColKey = null;
    while (colkeysEnum.hasMoreElements())
    {
      strColKey = (String)colkeysEnum.nextElement();
      Hashtable tableContent = (Hashtable)featuretableContent.get(strColKey);   
      Enumeration contentIdx = tableContent.keys();
      String indexID = null;
      
      while (contentIdx.hasMoreElements())
      {
        indexID = (String)contentIdx.nextElement();
        Hashtable columnList = (Hashtable)tableContent.get(indexID);
        Enumeration columnEnum = columnList.keys();
        String colTag = null;
        
        while(columnEnum.hasMoreElements())
        {
          colTag = (String)columnEnum.nextElement();
          CacheItem cacheItem = (CacheItem)columnList.get(colTag);  
          logger.finest("colType : " + cacheItem.getType());
          
          // Only numeric (Integer or Double) and string contents are logged; other types log just
          // their type.
          if (cacheItem.getType() == 2)
          {
            if (cacheItem.content.getClass().getName().equals("java.lang.Integer"))
            {
              logger.finest("colVal : " + ((Integer)cacheItem.content).intValue());
            }
            if (cacheItem.content.getClass().getName().equals("java.lang.Double"))
            {
              logger.finest("colVal : " + ((Double)cacheItem.content).doubleValue());
            }
          }
          if (cacheItem.getType() == 12)
          {
            logger.finest("colVal : " + (String)cacheItem.content);
          }   
        }
      }
    }
  }
  
  public ArrayList getPrimaryKeyColumn(String featureType)
  {
    Hashtable tableDef = (Hashtable)featureTypeTable.get(featureType);
    String strPkName = (String)tableDef.get(CacheConstants.PRIMARY_KEY);
    
    // StringTokenizer treats every character of PK_SEPARATOR as a delimiter and skips empty
    // tokens.
    StringTokenizer strPkTokenizer = new StringTokenizer(strPkName,
                                                         CacheConstants.PK_SEPARATOR);
    ArrayList pkColumnList = new ArrayList();
    
    while (strPkTokenizer.hasMoreTokens())
    {
      pkColumnList.add(strPkTokenizer.nextToken());
    }
    
    return pkColumnList;
  }
  
  public ArrayList getPrimaryKeyColumnType(String featureType)
  {
    return (ArrayList)ftPrimaryKeyType.get(featureType);
  }

  public ArrayList getFeatureTypeComplexTags(String featureType)
  {
    // Never returns null, so callers can iterate without a check.
    ArrayList complexTagPath =
      (ArrayList)featureTypeComplexTags.get(featureType);
    // if complexTagPath is null, set to empty arraylist
    if (complexTagPath == null)
      complexTagPath = new ArrayList();
    return complexTagPath;
  }

  public boolean isFeatureCollection(String tag)
  {
    // tag is of the format nsstr:tagname
    if (tag == null)
    {
      return false;
    }

    Hashtable tagDetails = null;
    String fcTag = null;

    Enumeration ftEnums = featureTypeTable.keys();
    while (ftEnums.hasMoreElements())
    {
      String tableName = (String)ftEnums.nextElement();
      tagDetails = (Hashtable)featureTypeTable.get(tableName);

      fcTag = (String)tagDetails.get(CacheConstants.FEATURECOLLECTION);

      // True if any feature type uses this exact qualified tag as its collection tag.
      if ( (fcTag != null) && fcTag.equals(tag))
      {
        return true;
      }
    }
    return false;
  }

  public boolean isFeatureMember(String url, String tag,
                                 String nsstr, String name)
  {
    if (tag == null)
    {
      return false;
    }

    Hashtable tagDetails = null;
    String fcTag = null;
    String fmTag = null;

    Enumeration ftEnums = featureTypeTable.keys();
    while (ftEnums.hasMoreElements())
    {
      String tableName = (String)ftEnums.nextElement();
      tagDetails = (Hashtable)featureTypeTable.get(tableName);

      fcTag = (String)tagDetails.get(CacheConstants.FEATURECOLLECTION);

      // When a feature type defines no collection tag, members are accepted only inside the WFS
      // namespace's FeatureCollection; otherwise the collection must match "url" + NS_SEP + "tag".
      if ( (fcTag == null) &&
          (url.equals(CacheConstants.WFS_URL)) &&
          (tag.equals("FeatureCollection")))
      {
        fmTag = (String)tagDetails.get(CacheConstants.FEATURE_MEMBER);
        // Member names are compared as nsstr + NS_SEP + name.
        if ( (fmTag != null) && fmTag.equals(nsstr + CacheConstants.NS_SEP + name))
          return true;
      }
      else if ( (fcTag != null) &&
          fcTag.equals(url + CacheConstants.NS_SEP + tag))
      {
        fmTag = (String)tagDetails.get(CacheConstants.FEATURE_MEMBER);
          if ( (fmTag != null) && fmTag.equals(nsstr + CacheConstants.NS_SEP + name))
            return true;
      }
    }
    return false;
  }

  public String getFeatureTypeFCName(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (String)tagDetails.get(CacheConstants.FEATURECOLLECTION);
  }

  public boolean isDocBasedFeatureType(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    String isDocBased = (String)tagDetails.get(CacheConstants.ISDOCBASED);
    // Only the exact value "Y" counts; null or any other value is false.
    if (isDocBased != null && isDocBased.equals("Y"))
      return true;
    else
      return false;
  }

  public boolean isGML3(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    String isGML3 = (String)tagDetails.get(CacheConstants.ISGML3);
    // Only the exact value "Y" counts; null or any other value is false.
    if (isGML3 != null && isGML3.equals("Y"))
      return true;
    else
      return false;
  }

  public String getFeatureTypeSRSNS(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
        (String)tagDetails.get(CacheConstants.SRSNS);
  }

  public String getFeatureTypeSRSNSAlias(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
        (String)tagDetails.get(CacheConstants.SRSNSALIAS);
  }

  public String getPrimeSpatialCol(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    String primeSpCol =
      (String)tagDetails.get(CacheConstants.PRIMESPATIALCOL);
    String isDocBased = (String)tagDetails.get(CacheConstants.ISDOCBASED);
    if (isDocBased != null && isDocBased.equals("Y"))
    {
      ArrayList spatialCols = (ArrayList)tagDetails.get(CacheConstants.SPATIALCOLS);
      if (spatialCols != null)
      {
        // For document-based types the result is a generated name "SPATIALCOL" plus the index of
        // the spatial column list that holds the prime column; with no prime column set, or no
        // match, the first list is used.
        for (int cntr=0; cntr < spatialCols.size(); cntr++)
        {
          ArrayList spCol = (ArrayList)spatialCols.get(cntr);
          for (int scIdx = 0; scIdx < spCol.size(); scIdx++)
          {
            String spatCol = (String)spCol.get(scIdx);
            if (primeSpCol == null)
              return "SPATIALCOL0";
            if (primeSpCol.equals(spatCol))
              return "SPATIALCOL"+cntr;
          }
        }
        if (spatialCols.size() > 0)
          return "SPATIALCOL0";
      }
      // No spatial columns means no prime spatial column.
      return null;
    }
    else
      return primeSpCol;
  }

  public ArrayList getFeatureTypeSpatialColList(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.SPATIALCOLS);
  }

  public ArrayList getFeatureTypeOrigSpatialColList(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.ORIGSPATIALCOLS);
  }

  public ArrayList getFeatureTypeSpatialSrsInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.SPATIALSRSINFO);
  }

  public ArrayList getFeatureTypeSpatialArrSrsInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.SPATIALARRSRSINFO);
  }

  public Hashtable getFeatureTypeSpatialArrColInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (Hashtable)tagDetails.get(CacheConstants.SPATIALPATHARRSEP);
  }

  public ArrayList getFeatureTypeTsInfo(String featureType,
                                        ArrayList primePathTypes)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    // Null is returned when no prime paths are given or the type is not document-based.
    if (primePathTypes == null)
      return null;
    if (!isDocBasedFeatureType(featureType))
      return null;
      
    // Works on a copy, so the prime paths added below do not change the list stored for the
    // feature type.
    ArrayList tsCols =
      copyList((ArrayList)tagDetails.get(CacheConstants.TSCOLS));
    if (primePathTypes == null)
      return tsCols;
    else
    {
      // primePathTypes holds two parallel lists: element 0 holds the paths, element 1 holds type
      // arrays whose first entry is checked.
      ArrayList primePaths = (ArrayList)primePathTypes.get(0);
      ArrayList primePathTypesList = (ArrayList)primePathTypes.get(1);
      if (primePaths != null)
      {
        for (int cntr=0; cntr < primePaths.size(); cntr++)
        {
          if (isTypeTs(
              ((String[])primePathTypesList.get(cntr))[0]))
                 {
                   if (tsCols == null)
                     tsCols = new ArrayList();
                   tsCols.add((String)primePaths.get(cntr));
                 }
        }
      }
    }
    return tsCols;
  }

  public ArrayList getFeatureTypeTimeInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.TIMECOLS);
  }

  public ArrayList getFeatureTypeDurationInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.DURATIONCOLS);
  }

  public ArrayList getFeatureTypeGYearMonthInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.GYMCOLS);
  }

  public ArrayList getFeatureTypeGMonthDayInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.GMDCOLS);
  }

  public ArrayList getFeatureTypeGYearInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.GYCOLS);
  }

  public ArrayList getFeatureTypeGMonthInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.GMCOLS);
  }

  public ArrayList getFeatureTypeGDayInfo(String featureType)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(featureType);
    return
      (ArrayList)tagDetails.get(CacheConstants.GDCOLS);
  }

  public ArrayList getFeatureTypeIdPathList(String ftName)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(ftName);
    return
      (ArrayList)tagDetails.get(CacheConstants.DOCIDPATHS);
  }

  public Document getDescFeatureType(String ftName)
  {
    Hashtable tagDetails = (Hashtable)featureTypeTable.get(ftName);
    return
      (Document)tagDetails.get(CacheConstants.DESCRIBEFEATURETYPE);
  }

    /**
     * Builds the order by clause for the sort properties of the query.
     * @param conn
     * @param query
     * @param tableName
     * @param aliasName 
     * @param namespaceList
     * @param indexStatusList
     * @param namespaceMapping
     * @param hasDoc use the indexed columns of doc based feature types when possible
     * @param indexedColsInfo indexed columns and their types
     * @return order by clause, or null when the query has no sort properties
     * @throws DataException
     * @throws CacheException
     * @throws SQLException
     */
    public String generateOrderClause(Connection conn, Query query,
                                      String tableName, String aliasName,
                                      ArrayList namespaceList,
                                      ArrayList indexStatusList,
                                      Hashtable namespaceMapping,
                                      boolean hasDoc,
                                      ArrayList indexedColsInfo)
    throws DataException, CacheException, SQLException {
        String str = "";
        // A null list of order paths means no sorting, and the caller gets null instead of a
        // clause.
        if (query.getOrderPaths() == null) {
            return null;
        }
        
        ArrayList nsDefnList = populateNameSpaceDefnList(namespaceList);
        // Doc based feature types sort by values extracted from t.datacol. Other tables sort by
        // generated column aliases.
        if (isDocBasedFeatureType(tableName)) {
         for (int i = 0; i < query.getOrderPaths().size(); i++) {

                         if (i > 0) {
                                 str += " , ";
                         }
                        
            // Order paths, order values and order path nodes are parallel lists read by the same
            // index, so all three must have the same length.
            String xpath = (String) query.getOrderPaths().get(i);
            String orderPath ;
            // Only ASC or DESC reach the SQL. Anything else becomes empty, and the database
            // default order applies.
            String order = sortOrder((String) query.getOrderVals().get(i));
            Node pathNode = (Node) query.getOrderPathNodes().get(i);

            if (xpath != null) {
                xpath = xpath.trim();
                // Paths are made absolute. "name" becomes "/name", and so does "a/b", since
                // indexOf returns -1 or a later position for both.
                if (xpath.indexOf("/") != 0) {
                    xpath = "/" + xpath;
                }
            }
            orderPath = xpath; //save orig
            if (isAttributeAliasedPath(xpath)) {
                orderPath = xpath;
            } else {
                // Element paths sort on their text node, so "/a/b" becomes "/a/b/text()".
                // Attribute-aliased paths are used as they stand.
                orderPath = xpath + "/" + "text()";
            }
            // Doubling single quotes lets the path sit inside the SQL string literal that follows,
            // so a predicate like [@code='A'] becomes [@code=''A''] and does not end the literal
            // early.
            orderPath = orderPath.replace("'", "''");

            ArrayList indexCols = null;
            ArrayList indexTypes = null;
            if (indexedColsInfo != null) {
              indexCols = (ArrayList) indexedColsInfo.get(0);
              indexTypes =
                      (ArrayList) indexedColsInfo.get(1);
            }
            // The index and type lists hold expanded paths without the text() step, so they are
            // matched against xpath rather than orderPath.
            String orderPathWithoutTextAxis = 
							expandNSPath(xpath, nsDefnList, this, namespaceMapping,
                                   pathNode);

           // Branches are tried in order and the first match wins, so an indexed path always sorts
           // by its index column even when it is also listed as a number or temporal field. With
           // indexCols null, isIn returns false and the index branch is skipped.
           if (hasDoc && isIn(indexCols, orderPathWithoutTextAxis)) {
                    // feature type is doc based, field is indexed, so we
                    // access using index cols
                    int indexOrderPos =
                            getIndexColArrIndex(xpath, nsDefnList, this,
                                                namespaceMapping, pathNode,
                                                tableName, indexedColsInfo);
                // The position comes from indexedColsInfo; position 2 with DESC gives "
                // v.indexcol2 DESC".
                str += " v.indexcol" + indexOrderPos + " "+order;
            } else if (isIn(getFeatureTypeNumInfo(tableName, indexedColsInfo),
                            orderPathWithoutTextAxis)) { // special datatype - number
                // Numbers are converted before sorting so that "10" comes after "9", which a plain
                // text sort would reverse.
                str +=
" to_number(extractValue(t.datacol, \'" + orderPath + processNSExtract(namespaceList, tableName, namespaceMapping , pathNode)+") "+" "+order;
            }
            else if (isIn(getFeatureTypeGYearInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - gYear
                // Temporal values are parsed with the format constant for their type so they sort
                // chronologically rather than as strings.
                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_GYEAR_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeGMonthInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - gMonth
                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_GMONTH_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeGDayInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - gDay
                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_GDAY_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeGYearMonthInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - gYearMonth
                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_GYEARMONTH_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeGMonthDayInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - gMonthDay

                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_GMONTHDAY_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeTimeInfo(tableName),
                            orderPathWithoutTextAxis)) { // special datatype - time

                str +=
                        " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                         processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " + CacheConstants.ET_TIME_FORMAT
                         + ")"+" "+order;
            } else if (isIn(getFeatureTypeTsInfo(tableName, indexedColsInfo),
                            orderPathWithoutTextAxis)) { // special datatype - timestamp

                str +=
                    " to_timestamp(extractValue(t.datacol, \'" + orderPath +
                     processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " +  CacheConstants.ET_TS_FORMAT
                     + ")"+" "+order;
            }
            else if (isIn(getFeatureTypeTsTzInfo(tableName, indexedColsInfo),
                            orderPathWithoutTextAxis)) { // special datatype - timestamp with time zone

                str +=
                    " to_timestamp_tz(extractValue(t.datacol, \'" + orderPath +
                     processNSExtract(namespaceList, tableName, namespaceMapping, pathNode)+ ", " +  CacheConstants.ET_TS_TZ_FORMAT
                     + ")"+" "+order;
            }
             else if (isIn(getFeatureTypeDateInfo(tableName, indexedColsInfo),
                            orderPathWithoutTextAxis)) { // special datatype - date

                str +=
                    " to_date(extractValue(t.datacol, \'" + orderPath +
                     processNSExtract(namespaceList,
                                      tableName, 
                                      namespaceMapping, pathNode) + 
                     ", " + CacheConstants.ET_DATE_FORMAT +
                     ")"+" "+order;
            }
            else
            { 
                // Anything not indexed or typed sorts by its extracted text value.
                str +=
               " extractValue(t.datacol, \'" + orderPath +
               processNSExtract(namespaceList,
                                tableName, 
                                namespaceMapping, pathNode) + 
               " "+order;
            }
         }
   }
          else { //xmlTypeTable
           for (int i = 0; i < query.getOrderPaths().size(); i++) {
            String xpath = (String) query.getOrderPaths().get(i);
            String order = sortOrder((String) query.getOrderVals().get(i));
            Node pathNode = (Node) query.getOrderPathNodes().get(i);

            // Each item after the first is preceded by " , ".
            if (i > 0) {
                    str += " , ";
            }
            // XML type columns and plain columns get their aliases from different generators.
            if (isXmlColType(namespaceList,
                           tableName,
                           xpath,
                           namespaceMapping, pathNode )) {
    str +=" "+generateXmlTypeColumnAlias(namespaceList,
                                            tableName,
                                            xpath,
                                            namespaceMapping, pathNode )+" "+order;                                       
            }
            else { 
                    str += " "+generateColumnAlias(namespaceList,
                                                   tableName,
                                                   xpath,
                                                   namespaceMapping, pathNode ) 
                      + " " +order;
            }
          } 
        }   

        // The result starts with " order by  " and is meant to be appended directly after the rest
        // of the query.
        return (" order by  "+str);
    }

    /**
     * Returns the where clause for the given filter, using the indexed
     * columns and types of the feature type.
     * @param conn
     * @param filterXmlDoc
     * @param tableName
     * @param aliasName table alias used for the primary key columns
     * @param namespaceList
     * @param bindParamVals
     * @param namespaceMapping
     * @return whereClause where clause string
     * @exception DataException,CacheException,SQLException,WFSException
     */
    public String generateWhereClause(Connection conn,Node filterXmlDoc,
                               String tableName, String aliasName,
                               ArrayList namespaceList,
                               ArrayList bindParamVals,
                               Hashtable namespaceMapping)
    throws DataException, CacheException, SQLException, WFSException {
    
        ArrayList indexInfo = new ArrayList(); 
        // indexInfo keeps the two-slot shape that generateOrderClause and the overload below read:
        // slot 0 holds the indexed columns and slot 1 their types.
        ArrayList  indexedCols= copyList(getFeatureTypeIndexInfo(tableName));
        ArrayList  indexedColTypes = copyList(getFeatureTypeIndexTypeInfo(tableName));
        indexInfo.add(indexedCols);
        indexInfo.add(indexedColTypes);

       // This overload never uses the indexed columns and passes no mVCInfo.
       return generateWhereClause(conn, filterXmlDoc, 
                                   tableName, aliasName, 
                                   namespaceList, 
                                   bindParamVals, 
                                   namespaceMapping, 
                                   false, indexInfo, null);
    }

    /**
     * Returns the where clause for the given filter. A feature id filter is
     * turned into primary key comparisons with bind parameters.
     * @param conn
     * @param filterXmlDoc
     * @param tableName
     * @param aliasName table alias used for the primary key columns
     * @param namespaceList
     * @param bindParamVals
     * @param namespaceMapping
     * @param useIndexCols use indexed columns when possible
     * @param indexedColsInfo
     * @param mVCInfo
     * @return whereClause where clause string, or null without a filter
     * @exception DataException,CacheException,SQLException,WFSException
     */
    public String generateWhereClause(Connection conn, Node filterXmlDoc,
                               String tableName, String aliasName,
                               ArrayList namespaceList,
                               ArrayList bindParamVals,
                               Hashtable namespaceMapping,
                               boolean useIndexCols,
                               ArrayList indexedColsInfo,
                               Hashtable<String,WSSpatialCollectionInfo> mVCInfo) throws DataException, CacheException, 
                                                         SQLException, WFSException {



       String retWhereClause = "";

        // A missing filter yields null, not an empty string.
        if (filterXmlDoc == null) { //nothing to be done here
            return null;
        }

        Hashtable domNSAliasMappings = new Hashtable();
        Hashtable defaultNS = new Hashtable();
        
        // Primary key columns and their types are parallel lists. Both the placeholders and the
        // bind values below follow this order.
        ArrayList primaryKeysCol = getPrimaryKeyColumn(tableName);
        ArrayList primaryKeysColType =getPrimaryKeyColumnType(tableName);
        boolean docBasedFeatureType = isDocBasedFeatureType(tableName);

        if (isFeatureIdList(filterXmlDoc,
                         namespaceList)) {

            NodeList featureIdList = filterXmlDoc.getChildNodes();
            if (featureIdList.getLength() >= 0) {

                    boolean isNotOrOp = true;
                    for (int i = 0; i < featureIdList.getLength(); i++) {
                    
                            Node fileNode = featureIdList.item(i); 

                            // Children for which isNotWSNode returns false are skipped and add no
                            // OR.
                            if (!isNotWSNode( fileNode )) {
                               continue;
                            }
                      
                            
                            logger.finest("** node name: " +
                                               featureIdList.item(i).getNodeName());
                            logger.finest("** node val: " +
                                               featureIdList.item(i).getNodeValue());
                            logger.finest("** node type: " +
                                               featureIdList.item(i).getNodeType());
                                                  // " OR " is added before an element only after an
                                                  // ogc FeatureId or GmlObjectId element has produced
                                                  // a clause.
                                                  if (!isNotOrOp)
                                                            retWhereClause += " OR ";
                    
                     
                    
                                                    String fidAttrNodeVal = null;
                                                    NamedNodeMap fidAttributeMap = fileNode.getAttributes();
                                                   
                                                    Node fidAttrNode = null;
                                                    // An ogc FeatureId element carries its id in the
                                                    // unqualified fid attribute. Every other element is
                                                    // read for id in the GML namespace.
                                                    if (fileNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                                                                                        fileNode.getLocalName().equals(CacheConstants.FEATUREID_TAG) /*FeatureId*/)
                                                                               fidAttrNode = fidAttributeMap.getNamedItem("fid");
                                                   else
                                                             fidAttrNode = fidAttributeMap.getNamedItemNS(CacheConstants.GML_URL, "id");
                                                            //looked up by namespace, so the attribute prefix need not be gml
                                                   logger.finest(" fid Attr Node Value : " +
                                                                               fidAttrNode.getNodeValue());  
                                                    fidAttrNodeVal = fidAttrNode.getNodeValue();
                                                   if ( (fileNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                                                                                    fileNode.getLocalName().equals(CacheConstants.FEATUREID_TAG) /*FeatureId*/) ||
                                                                                (fileNode.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
                                                                                            fileNode.getLocalName().equals(CacheConstants.GMLOBJECTID_TAG) /*gmlObjectID*/)) 
                                                        {
                                                    
 
                                                                                 isNotOrOp = false; //ok, or's legal here
                                                                                 //get bind param vals
                                                                                 getBindParamValue(fidAttrNodeVal,
                                                                                       primaryKeysColType,
                                                                                       bindParamVals);
                                                                    
                                                            
                                                                    boolean firstpass = true;

                                                                   // With key columns A and B and alias t, each id adds
                                                                   // " ( t.A = ?  and t.B = ?  ) ".
                                                                   for (int pksIndex = 0; pksIndex < primaryKeysCol.size(); 
                                                                         pksIndex++ ) {
                                                                                    //pk cols/t.pk = ?
                                                                                    if (firstpass) {
                                                                                             retWhereClause += " ( " + 
                                                                                                                           aliasName + "." + 
                                                                                                                           (String)primaryKeysCol.get(pksIndex) + 
                                                                                                                           " = ? ";
                                                                                             firstpass = false;
                                                                                         } else {
                                                                                             retWhereClause += " and " + 
                                                                                                                           aliasName + "." + 
                                                                                                                           (String)primaryKeysCol.get(pksIndex) + 
                                                                                                                           " = ? ";
                                                                                         }
                                                                               }
                                                                                retWhereClause += " ) ";  
                                                    }
                                            } 
                                        logger.finest("where clause: " + retWhereClause);          
           
                           
            }
         
     } else {
            // Any filter that is not a feature id list is translated by
            // generateFilterOpWhereClause, with fresh namespace alias and default namespace
            // tables.
            retWhereClause =
                    generateFilterOpWhereClause(conn, filterXmlDoc, namespaceList,
                                                tableName, bindParamVals,
                                                false,
                                                docBasedFeatureType, namespaceMapping,
                                                useIndexCols, indexedColsInfo, mVCInfo,
                                               domNSAliasMappings,defaultNS);

        }
        
        return retWhereClause;
    }

    // bind parameter of the given SQL type for a feature id value
    CacheItem getBindParamValue(String fidAttrNodeVal, int type) {

        // VARCHAR keeps the value as text. Every other type is parsed as an Integer, and a
        // non-numeric value or one outside the int range throws NumberFormatException.
        CacheItem cacheItem = new CacheItem();
        cacheItem.setType(type);
        if (type == Types.VARCHAR) {
            cacheItem.setContent(fidAttrNodeVal);
        } else { // for all number types
            cacheItem.setContent(Integer.valueOf(fidAttrNodeVal));
        }
        return cacheItem;
    }


    // splits the feature id into its primary key values and adds one
    // bind parameter per primary key column type
    void getBindParamValue(String fidAttrNodeVal, 
                                     ArrayList primaryKeysColType,
                                     ArrayList bindParamVals) throws SQLException,
                                                      CacheException {
  
       try {

           Date dTmp;
           // Every character of PK_SEPARATOR_VAL acts as a delimiter and empty tokens are skipped.
           // A feature id therefore needs at least one non-empty token per key column; with fewer,
           // nextToken throws NoSuchElementException, which is not caught here.
           StringTokenizer st = new StringTokenizer(fidAttrNodeVal, CacheConstants.PK_SEPARATOR_VAL);

           for (int i = 0; i < primaryKeysColType.size(); i++) {

                    // Entries of primaryKeysColType must be Integer type codes, since they are
                    // unboxed here.
                    int cType = (Integer)primaryKeysColType.get(i);

                    CacheItem cacheItem = new CacheItem();
                    cacheItem.setType(cType);
    
                    // A type not listed below leaves the item without content. It is still added,
                    // so the bind positions stay aligned with the placeholders.
                    if (cType == Types.CHAR || 
                        cType == Types.VARCHAR) {
                         cacheItem.setContent( st.nextToken());
                    } else if (cType == Types.NUMERIC ) {
                        cacheItem.setContent(
                                new NUMBER(st.nextToken()));
                    } else if (cType == Types.INTEGER ) {
                        cacheItem.setContent((new Integer(st.nextToken())));
                    } else if (cType == Types.BIGINT) {
                        cacheItem.setContent(new BigInteger(st.nextToken()));
                    } else if (cType == Types.FLOAT ) {
                        cacheItem.setContent((new Float(st.nextToken())));
                    } else if (cType == Types.DOUBLE ) {
                        cacheItem.setContent((new Double(st.nextToken())));
                    } else if (cType == Types.REAL ) {
                        cacheItem.setContent((new BigDecimal(st.nextToken())));
                    } else if (cType == Types.DECIMAL ) {
                        cacheItem.setContent((new BigDecimal(st.nextToken())));
                    } else if (cType == Types.DATE || cType == Types.TIMESTAMP ||
                               cType == -101 /* timestamp with time zone */ ||
                               cType == -102 /* timestamp with local time zone */ ||
                               cType == Types.TIME) {
                        // Every temporal key type is bound as a Timestamp built from the parsed
                        // date's milliseconds.
                        dTmp = DateUtil.parse(st.nextToken()); 
                        cacheItem.setContent(new Timestamp(dTmp.getTime()));
                    }  
                    bindParamVals.add(cacheItem);
            }
       } catch (DateException de) {
                 // Date parse failures surface as Cache-1006. Numeric parse errors are not caught
                 // here.
                 throwCacheException("Cache-1006", de);
       }
    }

/*
  Returns the temporal type constant of the column the xpath refers to,
  or -1 when it is not a temporal column.
 */

    int getTSColType(String xpath,  
                               String origxpath,
                               String tableName,
                               String schemaName,
                               ArrayList tablenspaceList,
                               Node domNode, 
                               Hashtable domNSAliasMappings) {
          // The argument has the two-slot shape of indexedColsInfo, with both slots null.
          ArrayList tsCols = new ArrayList();
          tsCols.add(null);
          tsCols.add(null);
          tsCols = getFeatureTypeTsInfo(tableName, tsCols);


          String xpathTmp = xpath;

          // The checks run in a fixed order and return on the first list that holds the expanded
          // path. origxpath and schemaName are not read.
          if (isIn(tsCols,
                   expandNSPath(xpathTmp, tablenspaceList, this, 
                                domNSAliasMappings, domNode)) /*tsCol*/) { 
              return CacheConstants.TIMESTAMP;
          /*timestamp*/
            
         } 
          if (isIn(getFeatureTypeTimeInfo(tableName),
                                          expandNSPath(xpathTmp, 
                                                       tablenspaceList, 
                                                       this, 
                                                       domNSAliasMappings, 
                                                       domNode) )
                                          /*time*/) { 
              return CacheConstants.TIME;
          }
          
          if (isIn(getFeatureTypeDurationInfo(tableName),
                                                 expandNSPath(xpathTmp, 
                                                              tablenspaceList, 
                                                              this, 
                                                              domNSAliasMappings, 
                                                              domNode))
                                                 /*duration*/) { 
              return CacheConstants.DURATION;
          }
          if (isIn(getFeatureTypeGYearMonthInfo(tableName),
                                                   expandNSPath(xpathTmp, 
                                                                tablenspaceList, 
                                                                this, 
                                                                domNSAliasMappings, 
                                                                domNode) )
                                                   /*gYearMonth*/) { 
              return CacheConstants.GYEARMONTH;
          }

          if (isIn(getFeatureTypeGMonthDayInfo(tableName) , 
                                                  expandNSPath(xpathTmp, 
                                                               tablenspaceList, 
                                                               this, 
                                                               domNSAliasMappings, 
                                                               domNode) )/*gMonthDay*/) 
              return CacheConstants.GMONTHDAY;
       
          if (isIn(getFeatureTypeGYearInfo(tableName), 
                                             expandNSPath(xpathTmp, 
                                                          tablenspaceList, 
                                                          this, domNSAliasMappings, 
                                                          domNode) )) 
              return CacheConstants.GYEAR;
          
          if (isIn(getFeatureTypeGMonthInfo(tableName), 
                                               expandNSPath(xpathTmp, 
                                                            tablenspaceList, 
                                                            this, domNSAliasMappings,
                                                            domNode) ) ) {
                              return CacheConstants.GMONTH;
          }
          if (isIn(getFeatureTypeGDayInfo(tableName),
              expandNSPath(xpathTmp, 
                  tablenspaceList, 
                  this, domNSAliasMappings,
                  domNode) ) ) { 
              return CacheConstants.GDAY;
          }

          // -1 means the path is in none of the temporal lists.
          return -1;
}    

    /*
      Always treats the column as a timestamp column.
     */

    boolean isTSCol(String xpath, 
                             String origxpath,
                             String tableName,
                             String schemaName,
                             ArrayList tablenspaceList,
                             Node domNode,
                             Hashtable domNSAliasMappings) {
     return true;
    }

    // sort direction keyword for the order by clause, empty for the default
    private static String sortOrder(String order) {
        if (order == null) {
            return "";
        }
        // Input is trimmed but its case is kept, so " desc " gives "desc".
        String o = order.trim();
        if (o.equalsIgnoreCase("ASC") || o.equalsIgnoreCase("DESC")) {
            return o;
        }
        return "";
    }

    /**
     * A null list counts as no match. Elements must be non-null Strings, because each one is cast
     * and has equals called on it.
     */
    boolean isIn(ArrayList target, String searchStr) {

        if (target != null) {
            for (int i = 0; i < target.size(); i++) {
                if (((String)target.get(i)).equals(searchStr))
                    return true;
            }
        }
        return false;
    }


  /**
   * Each entry is a String[] whose slot 0 is a prefixed name and slot 1 a namespace. For a match,
   * the text after the first colon is returned with a colon appended, so {"xmlns:gml", ns} gives
   * "gml:".
   */
  String getAliasInfo(ArrayList al, String ns) {
    String retStr = null;
    String[] ret = null;
    for (int i = 0; i < al.size(); i++) {
        ret = (String[])((String[])al.get(i)); 
        // The check indexOf > 0 ignores names without a colon or starting with one. When several
        // entries match, the last one wins, and null is returned when none do.
        if (ret[1].equals(ns) && ret[0].indexOf(":") > 0) {
          retStr = ret[0].substring(ret[0].indexOf(":")+1)+":";
        } 
    }
   return retStr; 
  }

    /**
     * outVal must have at least one slot. It receives the parsed NUMBER, or null when parsing
     * fails.
     */
    boolean isNUMBER(String candIDVal, NUMBER[] outVal) {


      try {
           NUMBER no = new NUMBER( candIDVal);
           outVal[0] = no ;
           return true;
          } catch ( SQLException se) {
          }  
          outVal[0] = null;
      return false; 
    } //end is NUMBER

    String generateFilterOpWhereClause(Connection conn, 
                                        Node operation, 
                                        ArrayList namespaceList, 
                                        String featureType, 
                                        ArrayList bindItems, 
                                        boolean processAllNS, 
                                        boolean dobind, 
                                        Hashtable nulist, 
                                        boolean useIndexedColumn, 
                                        ArrayList ftl,
                                        Hashtable<String, WSSpatialCollectionInfo> wsSpatialInfo,
                                        Hashtable<String, String> collectionNS,
                                        Hashtable<String, String> collectionMatch) throws CacheException {
        String nsURL = getNsUrlSegment(featureType);
        String nsName = getNameSegment(featureType);
        String nsAlias = getAliasInfo(namespaceList, nsURL);
        getOGCAlias(namespaceList);
        ArrayList nslist = populateNameSpaceDefnList(namespaceList);
        getFeatureTypeTsInfo(featureType, ftl);
        String wfsVersion = getWFSVersion(namespaceList);
        if (islogicalOps(operation, namespaceList, processAllNS)) {
            Node curopNode = getLogicOpNode(operation, namespaceList, processAllNS);
            String op = trimNS(curopNode.getNodeName());
            Node operand1 = null;
            Node operand2 = null;
            NodeList expList = curopNode.getChildNodes();
            int expCounter = 0;
            for (int expListIndex = 0; expListIndex < expList.getLength();
                 expListIndex++) {
                Node expNode = expList.item(expListIndex);
                if (isNotWSNode(expNode)) {
                    expCounter++;
                    if (expCounter == 1)
                        operand1 = expNode;
                    else if (expCounter == 2)
                        operand2 = expNode;
                }
            }

            if (curopNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                curopNode.getLocalName().equals(CacheConstants.NOT_TAG))
                return " Not  ( " + 
                    this.generateFilterOpWhereClause(conn, operand1, namespaceList, 
                                                     featureType, bindItems, 
                                                     true, dobind, nulist, 
                                                     useIndexedColumn, ftl,wsSpatialInfo,collectionNS,collectionMatch) + 
                    " ) ";
            String returnStr = "";
            expCounter = 0;
            for (int expListIndex = 0; expListIndex < expList.getLength();
                 expListIndex++) {
                Node expNode = expList.item(expListIndex);
                if (isNotWSNode(expNode)) {
                    expCounter++;
                    if (expCounter == 1)
                        returnStr = " ( ( " + 
                            this.generateFilterOpWhereClause(conn, expNode, namespaceList, 
                                                             featureType, bindItems, 
                                                             true, dobind, nulist, 
                                                             useIndexedColumn, 
                                                             ftl,wsSpatialInfo,collectionNS,collectionMatch) + 
                            " ) ";
                    else
                        returnStr += op + " ( " + 
                            this.generateFilterOpWhereClause(conn, expNode, namespaceList, 
                                                             featureType, bindItems, 
                                                             true, dobind, nulist, 
                                                             useIndexedColumn, 
                                                             ftl, wsSpatialInfo,collectionNS,collectionMatch) + 
                            " ) ";
                }
            }
            return returnStr + " ) ";

        } else if (isComparisonOps(operation, namespaceList, processAllNS)) {
            Node curopNode =
                getComparisonOpNode(operation, namespaceList, processAllNS);
            String op = trimNS(curopNode.getNodeName());
            if (op.equals(CacheConstants.PROPERTYISBETWEEN_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                Node operand = null;
                Node lbOperand = null;
                Node ubOperand = null;
                int expCounter = 0;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand = expNode;
                        else if (expCounter == 2) {
                            //for filter GT 1.1.0 spec:
                            //<ogc:LowerBoundary>
                            //    <ogc:Literal>India</ogc:Literal>
                            //</ogc:LowerBoundary>
                            //consider the LowerBoundary as one unit

                            lbOperand = getFirstNonWSChildNode(expNode);
                        }
                        if (expCounter == 3) {
                            //for filter GT 1.1.0 spec:
                            //<ogc:UpperBoundary>
                            //    <ogc:Literal>India</ogc:Literal>
                            //</ogc:UpperBoundary>
                            //consider the UpperBoundary as one unit
                            ubOperand = getFirstNonWSChildNode(expNode);
                        }
                    }
                }
                if (!dobind) {
                    return generateExprWhereClause(operand, 
                                                   namespaceList, 
                                                   featureType, 
                                                   bindItems, 
                                                   dobind, 
                                                   nulist) +
                        " >= " + 
                        generateExprWhereClause(lbOperand, 
                                                namespaceList, 
                                                featureType, 
                                                bindItems, 
                                                dobind, 
                                                nulist) + 
                        " and  " + 
                        generateExprWhereClause(operand, 
                                                namespaceList, 
                                                featureType, 
                                                bindItems, 
                                                dobind, 
                                                nulist) + " <= " + 
                        generateExprWhereClause(ubOperand, 
                                                namespaceList, 
                                                featureType, 
                                                bindItems, 
                                                dobind, 
                                                nulist);
                } else {
                    int nodeVal =
                        findType(curopNode, nslist, nulist, featureType, useIndexedColumn, ftl);
                    if (nodeVal == CacheConstants.ET_ALLLITERAL) {
                        String retStr = "";
                        String upperVal =
                            getFirstNonWSChildNode(ubOperand).getNodeValue().trim();
                        String lowerVal =
                            getFirstNonWSChildNode(lbOperand).getNodeValue().trim();
                        String opnVal =
                            getFirstNonWSChildNode(operand).getNodeValue().trim();

                        // isNUMBER fills the first element of these arrays
                        NUMBER[] nlbnumber = new NUMBER[1];
                        NUMBER[] nopnumber = new NUMBER[1];
                        NUMBER[] nubnumber = new NUMBER[1];

                        if (isNUMBER(opnVal, nopnumber) &&
                            isNUMBER(lowerVal, nlbnumber)) {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(nopnumber[0]);
                            bindopnVal.setType(2);
                            bindItems.add(bindopnVal);

                            CacheItem bindlowerVal = new CacheItem();
                            bindlowerVal.setContent(nlbnumber[0]);
                            bindlowerVal.setType(2);
                            bindItems.add(bindlowerVal);

                            retStr += "(( ? >= ? )";
                        } else {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(opnVal);
                            bindopnVal.setType(12);
                            bindItems.add(bindopnVal);

                            CacheItem bindlowerVal = new CacheItem();
                            bindlowerVal.setContent(lowerVal);
                            bindlowerVal.setType(12);
                            bindItems.add(bindlowerVal);

                            retStr += "(( ? >= ? )";
                        }

                        retStr += " and ( ";

                        if (isNUMBER(opnVal, nopnumber) &&
                            isNUMBER(upperVal, nubnumber)) {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(nopnumber[0]);
                            bindopnVal.setType(2);
                            bindItems.add(bindopnVal);

                            CacheItem bindupperVal = new CacheItem();
                            bindupperVal.setContent(nubnumber[0]);
                            bindupperVal.setType(2);
                            bindItems.add(bindupperVal);

                            retStr += " ? <= ? ))";
                        } else {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(opnVal);
                            bindopnVal.setType(12);
                            bindItems.add(bindopnVal);

                            CacheItem bindupperVal = new CacheItem();
                            bindupperVal.setContent(upperVal);
                            bindupperVal.setType(12);
                            bindItems.add(bindupperVal);

                            retStr += " ? <= ? ))";
                        }
                        return retStr;
                    } else if (nodeVal == CacheConstants.ET_LBLITERAL) {
                        String retStr = "";
                        String lowerVal =
                            getFirstNonWSChildNode(lbOperand).getNodeValue().trim();
                        String opnVal =
                            getFirstNonWSChildNode(operand).getNodeValue().trim();

                        NUMBER[] nlbnumber = new NUMBER[1];
                        NUMBER[] nopnumber = new NUMBER[1];

                        if (isNUMBER(opnVal, nopnumber) &&
                            isNUMBER(lowerVal, nlbnumber)) {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(nopnumber[0]);
                            bindopnVal.setType(2);
                            bindItems.add(bindopnVal);

                            CacheItem bindlowerVal = new CacheItem();
                            bindlowerVal.setContent(nlbnumber[0]);
                            bindlowerVal.setType(2);
                            bindItems.add(bindlowerVal);

                            retStr += "(( ? >= ? )";
                        } else {

                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(opnVal);
                            bindopnVal.setType(12);
                            bindItems.add(bindopnVal);

                            CacheItem bindlowerVal = new CacheItem();
                            bindlowerVal.setContent(lowerVal);
                            bindlowerVal.setType(12);
                            bindItems.add(bindlowerVal);

                            retStr += "(( ? >= ? )";
                        }
                        retStr += " and ( ";
                        retStr += 
                                generateDocExprNode(operand, nodeVal, namespaceList, 
                                                    featureType, bindItems, 
                                                    dobind, nulist, 
                                                    useIndexedColumn, 
                                                    ftl) + 
                                " <= " + 
                                generateDocExprNode(ubOperand, nodeVal, namespaceList, 
                                                    featureType, bindItems, 
                                                    dobind, nulist, 
                                                    useIndexedColumn, 
                                                    ftl) + " )) ";
                        return retStr;
                    } else if (nodeVal == CacheConstants.ET_UBLITERAL) {
                        String retStr = "";
                        String upperVal =
                            getFirstNonWSChildNode(ubOperand).getNodeValue().trim();
                        String opnVal =
                            getFirstNonWSChildNode(operand).getNodeValue().trim();
                        retStr += " (( ";
                        retStr += 
                                generateDocExprNode(operand, nodeVal, namespaceList, 
                                                    featureType, bindItems, 
                                                    dobind, nulist, 
                                                    useIndexedColumn, 
                                                    ftl) + " >= " + 
                                generateDocExprNode(lbOperand, nodeVal, namespaceList, 
                                                    featureType, bindItems, 
                                                    dobind, nulist, 
                                                    useIndexedColumn, 
                                                    ftl) + " ) and ( ";

                        NUMBER[] nopnumber = new NUMBER[1];
                        NUMBER[] nubnumber = new NUMBER[1];
                        if (isNUMBER(opnVal, nopnumber) &&
                            isNUMBER(upperVal, nubnumber)) {
                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(nopnumber[0]);
                            bindopnVal.setType(2);
                            bindItems.add(bindopnVal);

                            CacheItem bindupperVal = new CacheItem();
                            bindupperVal.setContent(nubnumber[0]);
                            bindupperVal.setType(2);
                            bindItems.add(bindupperVal);
                            retStr += " ? <= ? ))";
                        } else {

                            CacheItem bindopnVal = new CacheItem();
                            bindopnVal.setContent(opnVal);
                            bindopnVal.setType(12);
                            bindItems.add(bindopnVal);

                            CacheItem bindupperVal = new CacheItem();
                            bindupperVal.setContent(upperVal);
                            bindupperVal.setType(12);
                            bindItems.add(bindupperVal);

                            retStr += " ? <= ? ))";
                        }
                        return retStr;
                    } else if ((nodeVal == CacheConstants.ET_NUMBER) ||
                               (nodeVal == CacheConstants.ET_DATE) ||
                               (nodeVal == CacheConstants.ET_TS) ||
                               (nodeVal == CacheConstants.ET_TS_TZ) ||
                               (nodeVal == CacheConstants.ET_GDAY) ||
                               (nodeVal == CacheConstants.ET_GMONTH) ||
                               (nodeVal == CacheConstants.ET_GYEAR) ||
                               (nodeVal == CacheConstants.ET_GYEARMONTH) ||
                               (nodeVal == CacheConstants.ET_GMONTHDAY) ||
                               (nodeVal == CacheConstants.ET_STRING) ||
                               (nodeVal == CacheConstants.ET_TIME) || 
                               (nodeVal == CacheConstants.ET_UNKNOWN)) {
                        return " (( " + 
                            generateDocExprNode(operand, nodeVal, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist, useIndexedColumn, 
                                                ftl) + " >= " + 
                            generateDocExprNode(lbOperand, nodeVal, 
                                                namespaceList, featureType, 
                                                bindItems, dobind, nulist, 
                                                useIndexedColumn, ftl) + 
                            " ) and ( " + 
                            generateDocExprNode(operand, nodeVal, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist, useIndexedColumn, 
                                                ftl) + " <= " + 
                            generateDocExprNode(ubOperand, nodeVal, 
                                                namespaceList, featureType, 
                                                bindItems, dobind, nulist, 
                                                useIndexedColumn, ftl) + 
                            " )) ";
                    }
                }
            } else if (op.equals(CacheConstants.PROPERTYISEQUALTO_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                String operand2E = null;
                String matchCase = "TRUE";
                if (((XMLElement)curopNode).getAttributeNode("matchCase") !=
                    null)
                    matchCase =
                            ((XMLElement)curopNode).getAttributeNode("matchCase").getValue();
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" = ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);

                } else {
                    if (matchCase.toUpperCase().equals("TRUE"))
                        return generateExprWhereClause(operand1, 
                                                       namespaceList, 
                                                       featureType, 
                                                       bindItems, 
                                                       dobind, 
                                                       nulist) + " = " + 
                            generateExprWhereClause(operand2, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist);
                    else
                        return "NLS_UPPER( " + 
                            generateExprWhereClause(operand1, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist) + " ) = NLS_UPPER( " + 
                            generateExprWhereClause(operand2, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist) + " )";
                }

            } else if (op.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" > ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);

                } else
                    return generateExprWhereClause(operand1, namespaceList, 
                                                   featureType, bindItems, 
                                                   dobind, nulist) + 
                        " > " + 
                        generateExprWhereClause(operand2, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);

            } else if (op.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" >= ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);

                } else
                    return generateExprWhereClause(operand1, namespaceList, 
                                                   featureType, bindItems, 
                                                   dobind, nulist) + 
                        " >= " + 
                        generateExprWhereClause(operand2, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);

            } else if (op.equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" < ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);
                } else
                    return generateExprWhereClause(operand1, namespaceList, 
                                                   featureType, bindItems, 
                                                   dobind, nulist) + 
                        " < " + 
                        generateExprWhereClause(operand2, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);
            } else if (op.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" <= ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);

                } else
                    return generateExprWhereClause(operand1, namespaceList, 
                                                   featureType, bindItems, 
                                                   dobind, nulist) + 
                        " <= " + 
                        generateExprWhereClause(operand2, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);
            } else if (op.equals(CacheConstants.PROPERTYISLIKE_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Attr wildcard = ((XMLElement)curopNode).getAttributeNode("wildCard");
                Attr singleChar =  ((XMLElement)curopNode).getAttributeNode("singleChar");
                Attr escape=null;
                if(wfsVersion!=null && wfsVersion.equals("1.1.0"))
                    escape =  ((XMLElement)curopNode).getAttributeNode("escapeChar");
                else
                    escape =  ((XMLElement)curopNode).getAttributeNode("escape");
                String wildCardE= wildcard.getValue();
                String singleCharE = singleChar.getValue();
                String escapeE = escape.getValue();
                Node operand1 = null;
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    String opnValue =
                        WSProperties.processLikeStr(getFirstNonWSChildNode(operand2).getNodeValue().trim(), 
                                       wildCardE, singleCharE, escapeE);
                    CacheItem bindopnVal = new CacheItem();
                    bindopnVal.setContent(opnValue);
                    bindopnVal.setType(12);
                    bindItems.add(bindopnVal);

                    CacheItem bindEscVal = new CacheItem();
                    bindEscVal.setContent(escapeE);
                    bindEscVal.setType(12);
                    bindItems.add(bindEscVal);

                    String opStr =
                        generateExprWhereClause(operand1, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);
                    if (isAttributeAliasedPath(opStr)) {
                        return " extractValue(t." + CacheConstants.DATACOLALIAS + ", '" + 
                            opStr + 
                            processNSExtract(namespaceList, featureType, 
                                             nulist, operand1) + 
                            " like  ?  ESCAPE ? ";
                    } else {
                        String opr_nss = "/text()";
                        return " extractValue(t." + CacheConstants.DATACOLALIAS + ", '" + 
                            opStr + opr_nss + 
                            processNSExtract(namespaceList, featureType, 
                                             nulist, operand1) + 
                            " like  ?  ESCAPE ? ";
                    }
                } else {
                    String opStr =
                        generateExprWhereClause(operand1, namespaceList, 
                                                featureType, bindItems, dobind, 
                                                nulist);

                    String opnValue =
                        WSProperties.processLikeStr(getFirstNonWSChildNode(operand2).getNodeValue().trim(), 
                                       wildCardE, singleCharE, escapeE);

                    CacheItem bindopnVal = new CacheItem();
                    bindopnVal.setContent(opnValue);
                    bindopnVal.setType(12);
                    bindItems.add(bindopnVal);

                    CacheItem bindEscVal = new CacheItem();
                    bindEscVal.setContent(escapeE);
                    bindEscVal.setType(12);
                    bindItems.add(bindEscVal);


                    return opStr +
                        " like  ? ESCAPE ? ";
                }
            } else if (op.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                String operand2E = null;
                String matchCase = "TRUE";
                if (((XMLElement)curopNode).getAttributeNode("matchCase") !=
                    null)
                    matchCase =
                            ((XMLElement)curopNode).getAttributeNode("matchCase").getValue();
                Node operand2 = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                        else if (expCounter == 2)
                            operand2 = expNode;
                    }
                }
                if (dobind) {
                    return processComparisonExpr(" <> ", curopNode, operand1, 
                                                 operand2, bindItems, dobind, 
                                                 namespaceList, nslist, nulist, 
                                                 featureType, 
                                                 useIndexedColumn, ftl);

                } else {
                    if (matchCase.toUpperCase().equals("TRUE"))
                        return generateExprWhereClause(operand1, 
                                                       namespaceList, 
                                                       featureType, 
                                                       bindItems, 
                                                       dobind, 
                                                       nulist) + " <> " + 
                            generateExprWhereClause(operand2, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist);
                    else
                        return "NLS_UPPER( " + 
                            generateExprWhereClause(operand1, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist) + " ) <> NLS_UPPER( " + 
                            generateExprWhereClause(operand2, 
                                                    namespaceList, 
                                                    featureType, 
                                                    bindItems, 
                                                    dobind, 
                                                    nulist) + " )";
                }
            } else if (op.equals(CacheConstants.PROPERTYISNULL_TAG)) {
                NodeList expList = curopNode.getChildNodes();
                int expCounter = 0;
                Node operand1 = null;
                String operand2E = null;
                for (int expListIndex = 0; expListIndex < expList.getLength();
                     expListIndex++) {
                    Node expNode = expList.item(expListIndex);
                    if (isNotWSNode(expNode)) {
                        expCounter++;
                        if (expCounter == 1)
                            operand1 = expNode;
                    }
                }
                if (dobind) {
                    if (operand1.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                        operand1.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
                        String propn_val =
                            getFirstNonWSChildNode(operand1).getNodeValue();
                        if (propn_val != null &&
                            propn_val.indexOf("/") != 0) {
                            propn_val = "/" + propn_val;
                        }

                        ArrayList indexed_table = (ArrayList)ftl.get(0);
                        ArrayList indexed_list = (ArrayList)ftl.get(1);

                        String expandedPathStr =
                            expandNSPath(propn_val, nslist, this, nulist,
                                         curopNode);
                        if ((useIndexedColumn) &&
                            (isIn(indexed_table, expandedPathStr))) {
                            int index =
                                getIndexColArrIndex(propn_val, nslist, this, 
                                                    nulist, curopNode, 
                                                    featureType, ftl);
                            return "v.indexcol" + index + "  IS NULL ";
                        } else {

                            return CacheConstants.EXISTSNODEEXPRBEG +
                                generateExprWhereClause(operand1, namespaceList, 
                                                        featureType, bindItems, 
                                                        dobind, nulist) + 
                                processNS(namespaceList, featureType, false, 
                                          nulist, operand1);
                        }
                    } else {
                        return generateExprWhereClause(operand1, 
                                                       namespaceList, 
                                                       featureType, 
                                                       bindItems, 
                                                       dobind, 
                                                       nulist) + " is NULL  ";
                    }
                } else
                    return generateExprWhereClause(operand1, namespaceList, 
                                                   featureType, bindItems, 
                                                   dobind, nulist) + 
                        " is NULL  ";
            }
        } else if (isSpatialOps(operation, namespaceList, processAllNS)) {
            if (dobind) {
                Node curopNode =
                    getSpatialOpNode(operation, namespaceList, processAllNS);
                ArrayList spatialColList = getFeatureTypeSpatialColList(featureType);
                String op = trimNS(curopNode.getNodeName());
                boolean is_gml3 = false;
                if(isGML3(featureType))
                    is_gml3 = true;
                if ((op.equals(CacheConstants.BBOX_TAG)) || (op.equals(CacheConstants.EQUALS_TAG)) ||
                    (op.equals(CacheConstants.CONTAINS_TAG)) || (op.equals(CacheConstants.CROSSES_TAG)) ||
                    (op.equals(CacheConstants.DISJOINT_TAG)) ||
                    (op.equals(CacheConstants.INTERSECTS_TAG)) ||
                    (op.equals(CacheConstants.OVERLAPS_TAG)) ||
                    (op.equals(CacheConstants.TOUCHES_TAG)) || (op.equals(CacheConstants.WITHIN_TAG))) {
                    Node geomNode = null;
                    Node opprop = null;
                    NodeList expList = curopNode.getChildNodes();
                    int expCounter = 0;
                    for (int expListIndex = 0;
                         expListIndex < expList.getLength(); expListIndex++) {
                        Node expNode = expList.item(expListIndex);
                        if (isNotWSNode(expNode)) {
                            expCounter++;
                            if (expCounter == 1)
                                opprop = expNode;
                            if (expCounter == 2)
                                geomNode = expNode;
                        }
                    }
                    String opnVal =
                        getFirstNonWSChildNode(opprop).getNodeValue();
                    String expandedPathStr =
                        expandNSPath(opnVal, nslist, this, nulist,
                                     opprop);
                    JGeometry geomSQLExp = null;
                    boolean is_reverse = false;
                    if(WFSProcessor.isSpatialCollectionProperty(getFirstNonWSChildNode(opprop), this, namespaceList, nulist, featureType)){
                        WSSpatialCollectionInfo colInfo = wsSpatialInfo.get(featureType);
                        return generateCollectionCondition(expandedPathStr, colInfo, bindItems, conn, geomNode, null, op, namespaceList, nulist, is_gml3, collectionNS, collectionMatch);
                    }
                    else{
                    	 String colAliasStr =
                        generateColumnAlias(namespaceList, featureType, opnVal, 
                                            dobind, nulist, opprop);
	                    String opnVal_nss;
	                    if (opnVal.indexOf("/") == 0)
	                        opnVal_nss = opnVal;
	                    else
	                        opnVal_nss = "/" + opnVal;
	                    opnVal_nss = escapeQuotes(opnVal_nss);
	
	                    ArrayList returnedList = null;
	                    int superSetIndex =
	                        isSpatialColChoice(spatialColList, expandedPathStr);
	                    boolean isSpatialColChoice = false;
	                    int predCounter = 0;
	                    if (superSetIndex > -1)
	                        isSpatialColChoice = true;
	
	                    String mask = null;
	                    geomSQLExp =
	                            generateGeometry(conn, geomNode, namespaceList, 
	                                             nulist, is_gml3);
	
	
	                    CacheItem bindopnVal = new CacheItem();
	                    bindopnVal.setContent(geomSQLExp);
	                    bindopnVal.setType(CacheConstants.SPATIAL_TYPE);
	                    bindItems.add(bindopnVal);
	
	                    if (op.equals(CacheConstants.DISJOINT_TAG)) {
	                        if (!isSpatialColChoice)
	                            return "  NOT ( " + getSpatialDBOp(op) + "(" + 
	                                colAliasStr + ", ?) = 'TRUE' ) ";
	                        else {
	                            String returnstr = "";
	                            ArrayList spatialColPred =
	                                spatialChoicePathSuperSet(spatialColList, expandedPathStr, 
	                                                          superSetIndex);
	                            if (spatialColPred.size() == 0) {
	                                returnstr =
	                                        "t.datacol.existsNode('" +
	                                        opnVal_nss.trim() +
	                                        processNSExtract(namespaceList, featureType, 
	                                                         nulist, opprop) + 
	                                        " = 1 ";
	                            } else {
	                                String subExists =
	                                    "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                    processNSExtract(namespaceList, featureType, 
	                                                     nulist, opprop) + 
	                                    " = 1 ";
	                                for (int pred_index = 0;
	                                     pred_index < spatialColPred.size();
	                                     pred_index = pred_index + 2) {
	                                    String predicate = 
	                                        (String)spatialColPred.get(pred_index);
	                                    String val =
	                                        (String)spatialColPred.get(pred_index + 
	                                                                   1);
	                                    if (!val.equals("null"))
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "','" + val + "') <> 1 )";
	                                    else
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "') <> 1 )";
	                                }
	                                returnstr = subExists;
	                            }
	                            return " (  NOT ( " + getSpatialDBOp(op) + 
	                                "(" + colAliasStr + ", ?) = 'TRUE' ) AND " + 
	                                returnstr + " ) ";
	                        }
	                    } else {
	                        if (op.equals(CacheConstants.CONTAINS_TAG))
	                            mask = "mask=contains+covers+equal";
	                        else if (op.equals(CacheConstants.WITHIN_TAG))
	                            mask = "mask=inside+coveredby+equal";
	
	                        if (mask != null) {
	                            CacheItem usx_binditem = new CacheItem();
	                            usx_binditem.setContent(mask);
	                            usx_binditem.setType(12);
	                            bindItems.add(usx_binditem);
	                        }
	                        if (!isSpatialColChoice) {
	                            if (mask == null)
	                                return " " + getSpatialDBOp(op) + "(" + 
	                                    colAliasStr + ", ?) = 'TRUE' ";
	                            else
	                                return " " + getSpatialDBOp(op) + "(" + 
	                                    colAliasStr + ", ?, ?) = 'TRUE' ";
	                        } else {
	                            String returnstr = "";
	                            ArrayList spatialColPred =
	                                spatialChoicePathSuperSet(spatialColList, expandedPathStr, 
	                                                          superSetIndex);
	                            if (spatialColPred.size() == 0) {
	                                returnstr =
	                                        "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                        processNSExtract(namespaceList, featureType, 
	                                                         nulist, opprop) + 
	                                        " = 1 ";
	                            } else {
	                                String subExists =
	                                    "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                    processNSExtract(namespaceList, featureType, 
	                                                     nulist, opprop) + 
	                                    " = 1 ";
	                                for (int pred_index = 0;
	                                     pred_index < spatialColPred.size();
	                                     pred_index = pred_index + 2) {
	                                    String predicate = 
	                                        (String)spatialColPred.get(pred_index);
	                                    String val =
	                                        (String)spatialColPred.get(pred_index + 
	                                                                   1);
	                                    if (!val.equals("null"))
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "','" + val + "') <> 1 )";
	                                    else
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "') <> 1 )";
	                                }
	                                returnstr = subExists;
	                            }
	                            if (mask == null)
	                                return " ( " + getSpatialDBOp(op) + "(" + 
	                                    colAliasStr + ", ?) = 'TRUE' AND " + 
	                                    returnstr + " ) ";
	                            else
	                                return " ( " + getSpatialDBOp(op) + "(" + 
	                                    colAliasStr + ", ?, ?) = 'TRUE' AND " + 
	                                    returnstr + " ) ";
	                        }
	                    }
                    }
                } else if ((op.equals(CacheConstants.BEYOND_TAG)) || (op.equals(CacheConstants.DWITHIN_TAG))) {
                    Node opProp = null;
                    Node geomNode = null;
                    Node distNode = null;
                    NodeList expList = curopNode.getChildNodes();
                    int expCounter = 0;
                    for (int expListIndex = 0;
                         expListIndex < expList.getLength();
                         expListIndex++) {
                        Node expNode = expList.item(expListIndex);
                        if (isNotWSNode(expNode)) {
                            expCounter++;
                            if (expCounter == 1)
                                opProp = expNode;
                            if (expCounter == 2)
                                geomNode = expNode;
                            if (expCounter == 3)
                                distNode = expNode;
                        }
                    }

                    String opnVal =
                        getFirstNonWSChildNode(opProp).getNodeValue();
                    String expandedPathStr =
                        expandNSPath(opnVal, nslist, this, nulist,
                                     opProp);
                    JGeometry geomSQLExp = null;
                    String distSQLExp = null;
                    boolean is_reverse = false;
                    if(WFSProcessor.isSpatialCollectionProperty(getFirstNonWSChildNode(opProp), this, namespaceList, nulist, featureType)){
                        WSSpatialCollectionInfo colInfo = wsSpatialInfo.get(featureType);
                        return generateCollectionCondition(expandedPathStr, colInfo, bindItems, conn, geomNode, null, op, namespaceList, nulist, is_gml3, collectionNS, collectionMatch);
                    }
                    else{
                        String colAliasStr =
                        generateColumnAlias(namespaceList, featureType, opnVal, 
                                            dobind, nulist, opProp);
	                    String opnVal_nss;
	                    if (opnVal.indexOf("/") == 0)
	                        opnVal_nss = opnVal;
	                    else
	                        opnVal_nss = "/" + opnVal;
	                    opnVal_nss = escapeQuotes(opnVal_nss);
	
	                    ArrayList returnedList = null;
	                    int superSetIndex =
	                        isSpatialColChoice(spatialColList, expandedPathStr);
	                    boolean isSpatialColChoice = false;
	                    int predCounter = 0;
	                    if (superSetIndex > -1)
	                        isSpatialColChoice = true;
	
	                    geomSQLExp =
	                            generateGeometry(conn, geomNode, namespaceList, 
	                                             nulist, is_gml3);
	
	                    CacheItem bindopnVal = new CacheItem();
	                    bindopnVal.setContent(geomSQLExp);
	                    bindopnVal.setType(CacheConstants.SPATIAL_TYPE);
	                    bindItems.add(bindopnVal);
	
	                    String distVal =
	                        getFirstNonWSChildNode(distNode).getNodeValue();
	                    String units =
	                        distNode.getAttributes().getNamedItem("units").getNodeValue();
	                    distSQLExp = "distance=" + distVal + " unit=" + units;
	
	                    CacheItem bindDistVal = new CacheItem();
	                    bindDistVal.setContent(distSQLExp);
	                    bindDistVal.setType(12);
	                    bindItems.add(bindDistVal);
	
	
	                    if (op.equals(CacheConstants.DWITHIN_TAG)) {
	                        if (!isSpatialColChoice)
	                            return " SDO_WITHIN_DISTANCE (" + colAliasStr + 
	                                ", ?, ?) = 'TRUE' ";
	                        else {
	                            String returnstr = "";
	                            ArrayList spatialColPred =
	                                spatialChoicePathSuperSet(spatialColList, expandedPathStr, 
	                                                          superSetIndex);
	                            if (spatialColPred.size() == 0) {
	                                returnstr =
	                                        "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                        processNSExtract(namespaceList, featureType, 
	                                                         nulist, opProp) + 
	                                        " = 1 ";
	                            } else {
	                                String subExists =
	                                    "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                    processNSExtract(namespaceList, featureType, 
	                                                     nulist, opProp) + 
	                                    " = 1 ";
	                                for (int pred_index = 0;
	                                     pred_index < spatialColPred.size();
	                                     pred_index = pred_index + 2) {
	                                    String predicate = 
	                                        (String)spatialColPred.get(pred_index);
	                                    String val =
	                                        (String)spatialColPred.get(pred_index + 
	                                                                   1);
	                                    if (!val.equals("null"))
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "','" + val + "') <> 1 )";
	                                    else
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "') <> 1 )";
	                                }
	                                returnstr = subExists;
	                            }
	                            String exstsString =
	                                "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                processNSExtract(namespaceList, featureType, 
	                                                 nulist, opProp) + 
	                                " = 1 ";
	                            return " ( SDO_WITHIN_DISTANCE (" + colAliasStr + 
	                                ", ?, ?) = 'TRUE'  AND " + exstsString + 
	                                " ) ";
	                        }
	                    } else if (op.equals(CacheConstants.BEYOND_TAG)) {
	                        if (!isSpatialColChoice)
	                            return " NOT( SDO_WITHIN_DISTANCE (" + colAliasStr + 
	                                ", ?, ?) = 'TRUE' ) ";
	                        else {
	                            String returnstr = "";
	                            ArrayList spatialColPred =
	                                spatialChoicePathSuperSet(spatialColList, expandedPathStr, 
	                                                          superSetIndex);
	                            if (spatialColPred.size() == 0) {
	                                returnstr =
	                                        "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                        processNSExtract(namespaceList, featureType, 
	                                                         nulist, opProp) + 
	                                        " = 1 ";
	                            } else {
	                                String subExists =
	                                    "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                    processNSExtract(namespaceList, featureType, 
	                                                     nulist, opProp) + 
	                                    " = 1 ";
	                                for (int pred_index = 0;
	                                     pred_index < spatialColPred.size();
	                                     pred_index = pred_index + 2) {
	                                    String predicate = 
	                                        (String)spatialColPred.get(pred_index);
	                                    String val =
	                                        (String)spatialColPred.get(pred_index + 
	                                                                   1);
	                                    if (!val.equals("null"))
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "','" + val + "') <> 1 )";
	                                    else
	                                        subExists =
	                                                "( " + subExists + " AND " + 
	                                                "t.datacol.existsNode('" + 
	                                                predicate + "') <> 1 )";
	                                }
	                                returnstr = subExists;
	                            }
	                            String exstsString =
	                                "t.datacol.existsNode('" + opnVal_nss.trim() + 
	                                processNSExtract(namespaceList, featureType, 
	                                                 nulist, opProp) + 
	                                " = 1 ";
	                            return " ( NOT ( SDO_WITHIN_DISTANCE (" + 
	                                colAliasStr + ", ?, ?) = 'TRUE')  AND " + exstsString + 
	                                " ) ";
	                        }
	                    }   
                    }
                }
            } else { //non-dobind
                Node curopNode =
                    getSpatialOpNode(operation, namespaceList, processAllNS);
                String op = trimNS(curopNode.getNodeName());
                if ((op.equals(CacheConstants.BBOX_TAG)) || (op.equals(CacheConstants.EQUALS_TAG)) ||
                    (op.equals(CacheConstants.CONTAINS_TAG)) || (op.equals(CacheConstants.CROSSES_TAG)) ||
                    (op.equals(CacheConstants.DISJOINT_TAG)) ||
                    (op.equals(CacheConstants.INTERSECTS_TAG)) ||
                    (op.equals(CacheConstants.OVERLAPS_TAG)) ||
                    (op.equals(CacheConstants.TOUCHES_TAG)) || (op.equals(CacheConstants.WITHIN_TAG))) {
                    Node opprop = null;
                    Node operand2 = null;

                    NodeList expList = curopNode.getChildNodes();
                    int expCounter = 0;
                    for (int expListIndex = 0;
                         expListIndex < expList.getLength(); expListIndex++) {
                        Node expNode = expList.item(expListIndex);
                        if (isNotWSNode(expNode)) {
                            expCounter++;
                            if (expCounter == 1) {
                                opprop = expNode;
                                // a BBOX without a property name gets one for the single geometry column
                                if (op.equals(CacheConstants.BBOX_TAG) &&
                                    !opprop.getNodeName().equals("ogc:PropertyName")) {
                                    ArrayList ftt =
                                        (ArrayList)getFeatureTypeTags().get(featureType);
                                    int cntrMult = 0;
                                    for (int i = 0; i < ftt.size(); i++) {
                                        Hashtable col_ht =
                                            (Hashtable)ftt.get(i);
                                        String dcType =
                                            (String)col_ht.get(CacheConstants.COLUMN_DATA_TYPE);
                                        if (dcType.indexOf("SDO_GEOMETRY") >=
                                            0) {
                                            cntrMult++;
                                            if (cntrMult > 1) {
                                                throwCacheException("Cache-1011", 
                                                                    null);
                                            }
                                        }
                                    }
                                    for (int i = 0; i < ftt.size(); i++) {
                                        Hashtable col_ht =
                                            (Hashtable)ftt.get(i);
                                        String dcType =
                                            (String)col_ht.get(CacheConstants.COLUMN_DATA_TYPE);
                                        if (dcType.indexOf("SDO_GEOMETRY") >=
                                            0) {
                                            Document xmlDoc =
                                                expNode.getParentNode().getOwnerDocument();
                                            Text propNameText =
                                                xmlDoc.createTextNode(nsAlias +
                                                                      nsName + 
                                                                      "/" + 
                                                                      nsAlias +
                                                                      (String)col_ht.get(CacheConstants.ATTRNAME));
                                            Element propNameElem =
                                                xmlDoc.createElement("ogc:PropertyName");
                                            propNameElem.appendChild(propNameText);
                                            expNode.getParentNode().insertBefore(propNameElem, 
                                                                                expNode.getParentNode().getFirstChild());
                                            expList =
                                                    curopNode.getChildNodes();
                                            expCounter = 0;
                                            for (int expListIndex2 = 0;
                                                 expListIndex2 <
                                                 expList.getLength();
                                                 expListIndex2++) {
                                                expNode =
                                                        expList.item(expListIndex2);
                                                if (isNotWSNode(expNode)) {
                                                    expCounter++;
                                                    if (expCounter == 1)
                                                        opprop = expNode;
                                                    if (expCounter == 2)
                                                        operand2 = expNode;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }

                            }
                            if (expCounter == 2)
                                operand2 = expNode;

                        }
                    }

                    Node opChild = getFirstNonWSChildNode(opprop);

                    String opnVal = null;
                    if (opChild != null)
                        opnVal = opChild.getNodeValue();
                    else
                        throwCacheException("Cache-1001", 
                                            null);

                    String colAliasStr =
                        generateColumnAlias(namespaceList, featureType, opnVal, 
                                            dobind, nulist, opprop);
                    boolean is_gml3 = false;
                    if(isGML3(featureType))
                        is_gml3 = true;

                    JGeometry geomSQLExp =
                        generateGeometry(conn, operand2, namespaceList, nulist, is_gml3);

                    CacheItem bindopnVal = new CacheItem();
                    bindopnVal.setContent(geomSQLExp);
                    bindopnVal.setType(CacheConstants.SPATIAL_TYPE);
                    bindItems.add(bindopnVal);

                    String mask = null;
                    if (op.equals(CacheConstants.CONTAINS_TAG))
                        mask = "mask=contains+covers+equal";
                    else if (op.equals(CacheConstants.WITHIN_TAG))
                        mask = "mask=inside+coveredby+equal";

                    if (mask != null) {
                        CacheItem usx_binditem = new CacheItem();
                        usx_binditem.setContent(mask);
                        usx_binditem.setType(12);
                        bindItems.add(usx_binditem);
                    }
                    if (op.equals(CacheConstants.DISJOINT_TAG))
                        return " NOT( " + getSpatialDBOp(op) + "(" + 
                            colAliasStr + ", ?) = 'TRUE') ";
                    else {
                        if (mask == null)
                            return " " + getSpatialDBOp(op) + "(" + 
                                colAliasStr + ", ?) = 'TRUE' ";
                        else
                            return " " + getSpatialDBOp(op) + "(" + 
                                colAliasStr + ", ?, ?) = 'TRUE' ";
                    }
                } else if ((op.equals(CacheConstants.BEYOND_TAG)) || (op.equals(CacheConstants.DWITHIN_TAG))) {
                    Node opHat = null;
                    Node operand2 = null;
                    Node operand3 = null;

                    NodeList expList = curopNode.getChildNodes();
                    int expCounter = 0;
                    for (int expListIndex = 0;
                         expListIndex < expList.getLength(); expListIndex++) {
                        Node expNode = expList.item(expListIndex);
                        if (isNotWSNode(expNode)) {
                            expCounter++;
                            if (expCounter == 1)
                                opHat = expNode;
                            if (expCounter == 2)
                                operand2 = expNode;
                            if (expCounter == 3)
                                operand3 = expNode;
                        }
                    }
                    String opnVal =
                        getFirstNonWSChildNode(opHat).getNodeValue();
                    String colAliasStr =
                        generateColumnAlias(namespaceList, featureType, opnVal, 
                                            dobind, nulist, opHat);

                    JGeometry geomSQLExp = null;
                    boolean is_gml3 = false;
                    if(isGML3(featureType))
                        is_gml3 = true;
                    geomSQLExp =
                            generateGeometry(conn, operand2, namespaceList, nulist, 
                                             is_gml3);
                    CacheItem bindopnVal = new CacheItem();

                    bindopnVal.setContent(geomSQLExp);
                    bindopnVal.setType(CacheConstants.SPATIAL_TYPE);
                    bindItems.add(bindopnVal);

                    String distVal =
                        getFirstNonWSChildNode(operand3).getNodeValue();
                    String units =
                        operand3.getAttributes().getNamedItem("units").getNodeValue();
                    String distSQLExp = "distance=" + distVal + " unit=" + units;

                    CacheItem bindDistVal = new CacheItem();
                    bindDistVal.setContent(distSQLExp);
                    bindDistVal.setType(12);
                    bindItems.add(bindDistVal);

                    if (op.equals(CacheConstants.DWITHIN_TAG))
                        return " SDO_WITHIN_DISTANCE (" + colAliasStr + 
                            ", ?, ?) = 'TRUE' ";
                    else if (op.equals(CacheConstants.BEYOND_TAG))
                        return " NOT( SDO_WITHIN_DISTANCE (" + colAliasStr + 
                            ", ?, ?) = 'TRUE') ";
                }
            }
        }
        return null;
    }

    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Method isSpatialColChoice Used to determine whether this GML property
     * name path is one of the multi spatial column choices. If it is, return
     * the index of the appropriate entry in the encoding table, otherwise -1.
     */
    int isSpatialColChoice(ArrayList encodingTbl, String gmlPath) {
        // Only entries listing more than one path count as choices; single-path entries are
        // skipped. The first entry containing gmlPath wins, and a null gmlPath never matches.
        for (int i = 0; i < encodingTbl.size(); i++) {
            ArrayList gmlPathItem = (ArrayList) encodingTbl.get(i);
            if (gmlPathItem.size() > 1) {
                for (int j = 0; j < gmlPathItem.size(); j++) {
                    String uGmlPath = (String) gmlPathItem.get(j);
                    if (gmlPath != null && gmlPath.equals(uGmlPath)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns a flat list holding two entries per match: the alias-based path, then its namespace
     * definitions. Its size is therefore always even, and callers must read it in pairs.
     */
    ArrayList spatialChoicePathSuperSet(ArrayList gEnTbl, String gmlPath,
                                        int gmlChoiceIndex) {
        ArrayList outList = new ArrayList();
        ArrayList gmlPathItem = (ArrayList) gEnTbl.get(gmlChoiceIndex);
        for (int i = 0; i < gmlPathItem.size(); i++) {
            String uGmlPath = (String) gmlPathItem.get(i);
            // Only strictly longer paths that start with gmlPath
            if (uGmlPath.indexOf(gmlPath) == 0 &&
                !uGmlPath.equals(gmlPath))
            {
                ArrayList aliasBasedPathList =
                     getAliasBasedPath(uGmlPath);
                outList.add((String) aliasBasedPathList.get(0));
                outList.add((String) aliasBasedPathList.get(1));
            }
        }
        return outList;
    }

    /**
     * Rebuilds an encoded element path as an XPath with generated prefixes and returns two
     * entries: the path, then the xmlns definitions it needs. The path starts as "/" and every
     * element adds "/" again, so the result begins with "//". For example, two elements Road and
     * Geom in one namespace U give "//ns0:Road/ns0:Geom" and ' xmlns:ns0="U" '.
     */
    ArrayList getAliasBasedPath(String gmlPath) {
        Hashtable nsHash = new Hashtable();

        int count = 0;
        WSStringTokenizer st =
            new WSStringTokenizer(gmlPath, "_SDO_ELEM_SEP_");

        String aliasBasedPath = "/";
        String allnsDefns = "";
        String nsPrefix = "";
        String elementName;
        ArrayList retList = new ArrayList();
        while (st.hasMoreTokens()) {
            elementName = st.nextToken();


            WSStringTokenizer st1 =
                new WSStringTokenizer(elementName, "_SDO_NS_SEP_");
            if (st1.hasMoreTokens()) {
                String ns = st1.nextToken();

                elementName = st1.nextToken();
                nsPrefix = (String) nsHash.get(ns);
                if (nsPrefix == null) {
                    // Prefixes are numbered in order of first appearance, one per distinct
                    // namespace. A namespace seen again reuses its prefix, so no definition is
                    // repeated.
                    nsPrefix = "ns" + count++;
                    nsHash.put(ns, nsPrefix);
                    allnsDefns += " xmlns:" + nsPrefix + "=\"" + ns + "\" ";
                }
                aliasBasedPath += "/" + nsPrefix + ":" + elementName;
            } else {
                aliasBasedPath += "/" + elementName;
            }
        }
        // The definitions entry is never empty: with no namespaces it is the four-character text
        // "null".
        if (allnsDefns == null || allnsDefns.equals("")) {
            allnsDefns = "null";
        }
        retList.add(aliasBasedPath);
        retList.add(allnsDefns);
        return retList;
    }

    String processNS(ArrayList gmlEncodingTbl, String nsUrl, Hashtable nsMap,
                     Node cNode) {
        // Defaults to the "= 1" form.
        return processNS(gmlEncodingTbl, nsUrl, true, nsMap, cNode);
    }

    /**
     * Method processNS.
     * Used to replace the token NSURI in the CacheConstants.EXISTSNODEEXPREND
     * or CacheConstants.EXISTSNODEEXPRENDNE string templates with the
     * namespace definitions of the prefixes used in the PropertyName node.
     * @return String
     */
    String processNS(ArrayList gmlEncodingTbl, String nsUrl, boolean trueF,
                     Hashtable nsMap, Node cNode) {
        String nsUrlSegment = getNsUrlSegment(nsUrl);

        // Without a namespace URL segment the template is not used at all. The expression is just
        // closed and compared with 1, so no namespace argument is passed.
        if (nsUrlSegment == null || nsUrlSegment.equals(WFSConstants.NULL)) {

            if (trueF) {
                return "') = 1";
            } else {
                return "') <> 1";
            }
        }
        Hashtable nsHT = new Hashtable();
        logger.finest("------------------------------------------------------");
        logger.finest("nsUrl: " + nsUrlSegment);
        String nsDefStr = null;
        String nsPrefix = null;

        Hashtable nsDefns = new Hashtable();
        // Only an OGC PropertyName node contributes namespace definitions; for any other node
        // nsDefStr stays unset. Each prefix in the slash-separated path is resolved once, a
        // leading "@" is dropped first, and prefixes that do not resolve are skipped. For example,
        // "app:Road/@gml:id" with both prefixes resolving gives 'xmlns:app="U1" xmlns:gml="U2"'
        // including the outer quotes.
        if (cNode != null && cNode.getNamespaceURI() != null &&
            cNode.getLocalName() != null &&
            cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            cNode.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
            String pNameText = getFirstNonWSChildNode(cNode).getNodeValue();
            StringTokenizer st = new StringTokenizer(pNameText, "/");
            int count = 0;
            String elementName = null;
            while (st.hasMoreTokens()) {
                boolean isAtr = false;
                elementName = st.nextToken();
                if (elementName.indexOf("@") == 0) // attribute property
                    isAtr = true;

                if (isAtr) {
                    elementName = elementName.substring(1);
                }
                if (elementName.indexOf(":") < 0) // no namespace prefix
                    continue;
                nsPrefix =
                        elementName.substring(0, elementName.indexOf(":"));
                String nsURI =
                        WFSProcessor.resolveNSValue(nsMap, cNode, "xmlns:" +
                                                    nsPrefix);

                if (nsURI != null) {
                    if (nsHT.get(nsPrefix) == null) {
                        nsHT.put(nsPrefix, nsURI);
                        // the definitions end up inside a quoted SQL literal
                        String sqlNsURI = nsURI.replace("'", "''");
                        if (nsDefStr == null)
                            nsDefStr =
                                    "'xmlns:" + nsPrefix + "=\"" + sqlNsURI + "\"";
                        else
                            nsDefStr +=
                                    " " + "xmlns:" + nsPrefix + "=\"" + sqlNsURI +
                                    "\"";
                    }
                }
            }
        }
        nsDefStr += "'";
        logger.finest("nsDefStr  : " + nsDefStr);
        String res = null;
        if (trueF) {
            res = CacheConstants.EXISTSNODEEXPREND;
        } else {
            res = CacheConstants.EXISTSNODEEXPRENDNE;
        }
        logger.finest("res : " + res.replaceFirst("#NSURI#", nsDefStr));
        logger.finest("------------------------------------------------------");

        return res.replaceFirst("#NSURI#", nsDefStr);
    }

    String processNSExtract(ArrayList gmlEncodingTbl, String nsUrl,
                            Hashtable nsMap, Node cNode) {
        String nsUrlSegment = getNsUrlSegment(nsUrl);

        // Without a namespace URL segment only the closing quote and parenthesis are emitted.
        if (nsUrlSegment == null || nsUrlSegment.equals(WFSConstants.NULL)) {
            return "')";
        }
        logger.finest("------------------------------------------------------");
        logger.finest("nsUrl: " + nsUrlSegment);
        String nsDefStr = null;
        String nsPrefix = null;
        Hashtable nsHT = new Hashtable();
        Hashtable nsDefns = new Hashtable();
        // Collects definitions exactly as processNS does, but fills the single EXTRACTNODE
        // template.
        if (cNode != null && cNode.getNamespaceURI() != null &&
            cNode.getLocalName() != null &&
            cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            cNode.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
            String pNameText = getFirstNonWSChildNode(cNode).getNodeValue();
            StringTokenizer st = new StringTokenizer(pNameText, "/");
            int count = 0;
            String elementName = null;
            while (st.hasMoreTokens()) {
                boolean isAtr = false;
                elementName = st.nextToken();
                if (elementName.indexOf("@") == 0) // attribute property
                    isAtr = true;

                if (isAtr) {
                    elementName = elementName.substring(1);
                }
                if (elementName.indexOf(":") < 0) // no namespace prefix
                    continue;
                nsPrefix =
                        elementName.substring(0, elementName.indexOf(":"));
                String nsURI =
                        WFSProcessor.resolveNSValue(nsMap, cNode, "xmlns:" +
                                                    nsPrefix);

                if (nsURI != null) {
                    if (nsHT.get(nsPrefix) == null) {
                        nsHT.put(nsPrefix, nsURI);
                        // the definitions end up inside a quoted SQL literal
                        String sqlNsURI = nsURI.replace("'", "''");
                        if (nsDefStr == null)
                            nsDefStr =
                                    "'xmlns:" + nsPrefix + "=\"" + sqlNsURI + "\"";
                        else
                            nsDefStr +=
                                    " " + "xmlns:" + nsPrefix + "=\"" + sqlNsURI +
                                    "\"";
                    }
                }
            }
        }
        nsDefStr += "'";
        logger.finest("nsDefStr  : " + nsDefStr);
        String res = CacheConstants.EXTRACTNODE;
        logger.finest("res : " + res.replaceFirst("#NSURI#", nsDefStr));
        logger.finest("------------------------------------------------------");

        return res.replaceFirst("#NSURI#", nsDefStr);
    }

    /**
     * Maps an OGC spatial operator tag to a database operator name. BBOX, Disjoint and Intersects
     * all map to SDO_ANYINTERACT, and Contains and Within both map to SDO_RELATE, so the name
     * alone does not tell these operators apart. Any other tag throws Cache-1002.
     */
    String getSpatialDBOp(String tag) throws CacheException {
        if (tag.equals(CacheConstants.BBOX_TAG)) {
            return "SDO_ANYINTERACT";
        }
        if (tag.equals(CacheConstants.EQUALS_TAG)) {
            return "SDO_EQUAL";
        }
        if (tag.equals(CacheConstants.CONTAINS_TAG)) {
            return "SDO_RELATE";
        }
        if (tag.equals(CacheConstants.CROSSES_TAG)) {
            return "SDO_OVERLAPBDYDISJOINT";
        }
        if (tag.equals(CacheConstants.DISJOINT_TAG)) {
            return "SDO_ANYINTERACT";
        }
        if (tag.equals(CacheConstants.INTERSECTS_TAG)) {
            return "SDO_ANYINTERACT";
        }
        if (tag.equals(CacheConstants.OVERLAPS_TAG)) {
            return "SDO_OVERLAPS";
        }
        if (tag.equals(CacheConstants.TOUCHES_TAG)) {
            return "SDO_TOUCH";
        }
        if (tag.equals(CacheConstants.WITHIN_TAG)) {
            return "SDO_RELATE";
        }
        throwCacheException("Cache-1002", null);
        // Reached only if throwCacheException returns without throwing.
        return null;
    }

    /**
     * Converts a GML geometry node to a JGeometry, using GML3g when isGMLV3g is set and GML
     * otherwise.
     */
    JGeometry generateGeometry(Connection conn, Node geomNode, ArrayList gmlEncodingTbl,
								Hashtable nsMap, boolean isGMLV3g)	throws CacheException {
        populateNameSpaceDefnList(gmlEncodingTbl);
        NamedNodeMap attrMap = geomNode.getAttributes();
        JGeometry retGeom = null;
        String nsURI = "";
        // If several attributes are named srsName, the last one read wins.
        for (int i = 0; i < attrMap.getLength(); i++) {
            Node attrNode = attrMap.item(i);
            if (attrNode.getNodeName().equals("srsName")) {
                nsURI = attrNode.getNodeValue();
            }
        }
        String nsPrefix = null;
        // The prefix is everything before the last colon, so "EPSG:n" gives "EPSG" and a URN keeps
        // all but its final segment.
        if (nsURI != null && nsURI.lastIndexOf(":") > -1) {
            nsPrefix = nsURI.substring(0, nsURI.lastIndexOf(":"));
        }
        String srsNameSpace = null;
        // SDO and EPSG prefixes (case-insensitive) are used as they are. Any other prefix is
        // looked up as an xmlns declaration in scope of the geometry node, and if it resolves that
        // namespace is set on GML for this conversion only.
        if (nsPrefix != null && !nsPrefix.equalsIgnoreCase("SDO") &&
            !nsPrefix.equalsIgnoreCase("EPSG") &&
            srsNameSpace == null) {
            srsNameSpace =
                    WFSProcessor.resolveNSValue(nsMap, geomNode, "xmlns:" +
                                                nsPrefix);
        }

        try {
            // The connection and srs namespace are static settings on GML. They are cleared after
            // the conversion, and on failure too, so a later call never inherits them.
            GML.setConnection(conn);
            if (srsNameSpace == null) {
                if (!isGMLV3g) {
                    retGeom = GML.fromNodeToGeometry(geomNode);
                } else {
                    retGeom = GML3g.fromNodeToGeometry(geomNode);
                }
            } else {
                GML.setsrsNameSpace(srsNameSpace);
                if (!isGMLV3g) {
                    retGeom = GML.fromNodeToGeometry(geomNode);
                } else {
                    retGeom = GML3g.fromNodeToGeometry(geomNode);
                }
                GML.setsrsNameSpace(null);
            }
            GML.setConnection(null);
            return retGeom;
        } catch (Exception e) {
            GML.setConnection(null);
            GML.setsrsNameSpace(null);
            // Any conversion failure is reported as Cache-1007; the original exception is not
            // passed on.
            throwCacheException("Cache-1007", null);
        }

        return null;
    }

    /**
     * Method generateExprWhereClause.
     * Used to get the Where clause for an OGC filter expression element.
     *
     * @return String
     */
    String generateExprWhereClause(Node cNode, ArrayList gmlEncodingTbl,
                                   String tableAlias,
                                   ArrayList cacheBindValues, boolean isExprM,
                                   Hashtable nsMap) throws CacheException {
        Node lhsNode = null;
        Node rhsNode = null;

        getOGCAlias(gmlEncodingTbl);
        if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
            cNode.getLocalName().equals(CacheConstants.ADD_TAG)) {
            NodeList nl = cNode.getChildNodes();
            lhsNode = null;
            rhsNode = null;
            int count = 0;
            // The first two non-whitespace children are the operands; any further children are
            // ignored. Each result is wrapped in parentheses, so nesting is kept: Add(a, Mul(b,
            // 2)) gives " ( a +  ( b *  ?  )  ) ".
            for (int i = 0; i < nl.getLength(); i++) {
                Node childNode = nl.item(i);
                if (isNotWSNode(childNode)) {
                    count++;
                    if (count == 1)
                        lhsNode = childNode;
                    else if (count == 2)
                        rhsNode = childNode;
                }
            }
            return " ( " +
                    generateExprWhereClause(lhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " + " +
                    generateExprWhereClause(rhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " ) ";
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.SUB_TAG)) {
            NodeList nl = cNode.getChildNodes();
            lhsNode = null;
            rhsNode = null;
            int count = 0;
            for (int i = 0; i < nl.getLength(); i++) {
                Node childNode = nl.item(i);
                if (isNotWSNode(childNode)) {
                    count++;
                    if (count == 1)
                        lhsNode = childNode;
                    else if (count == 2)
                        rhsNode = childNode;
                }
            }
            return " ( " +
                    generateExprWhereClause(lhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " - " +
                    generateExprWhereClause(rhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " ) ";
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.DIV_TAG)) {
            NodeList nl = cNode.getChildNodes();
            lhsNode = null;
            rhsNode = null;
            int count = 0;
            for (int i = 0; i < nl.getLength(); i++) {
                Node childNode = nl.item(i);
                if (isNotWSNode(childNode)) {
                    count++;
                    if (count == 1)
                        lhsNode = childNode;
                    else if (count == 2)
                        rhsNode = childNode;
                }
            }
            return " ( " +
                    generateExprWhereClause(lhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " / " +
                    generateExprWhereClause(rhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " ) ";
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.MUL_TAG)) {
            NodeList nl = cNode.getChildNodes();
            lhsNode = null;
            rhsNode = null;
            int count = 0;
            for (int i = 0; i < nl.getLength(); i++) {
                Node childNode = nl.item(i);
                if (isNotWSNode(childNode)) {
                    count++;
                    if (count == 1)
                        lhsNode = childNode;

                    else if (count == 2)
                        rhsNode = childNode;
                }
            }
            return " ( " +
                    generateExprWhereClause(lhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " * " +
                    generateExprWhereClause(rhsNode, gmlEncodingTbl,
                                            tableAlias, cacheBindValues,
                                            isExprM, nsMap) + " ) ";
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.FUNCTION_TAG)) {
            // Function expressions produce no SQL fragment.
            return "";
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG)) {
            String pNameText = getFirstNonWSChildNode(cNode).getNodeValue();

            // In this mode the property becomes a path fragment starting with "/" rather than a
            // column reference.
            if (isExprM) {
                // the path ends up inside a quoted SQL literal
                return "/" + pNameText.replace("'", "''");
            } else {
                if (isXmlColType(gmlEncodingTbl, tableAlias, pNameText,
                                 nsMap, cNode)) {
                    String columnName =
                        generateXmlTypeColumnAlias(gmlEncodingTbl, tableAlias,
                                                   pNameText, nsMap, cNode);
                    return columnName;
                } else {
                    String columnName =
                            generateColumnAlias(gmlEncodingTbl,
                                    tableAlias,
                                    pNameText,
                                    nsMap,
                                    cNode);
                    return columnName;
                }

            }
        } else if (cNode.getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                   cNode.getLocalName().equals(CacheConstants.LITERAL_TAG))
        {
            if (isExprM) {
                String literalValue = getFirstNonWSChildNode(cNode)
                                              .getNodeValue().trim();
                // Numeric text is tried as int, float, double, then long, and the first match
                // decides the bind type. Numeric text that matches none of them returns an empty
                // fragment and binds nothing.
                if (isNumeric(literalValue)) {
                    if (isInt(literalValue)) {
                        // Each literal appends exactly one CacheItem for each " ? " it returns,
                        // and operands are visited left before right. The bind list order
                        // therefore matches the placeholder order in the generated SQL; any new
                        // branch that emits " ? " must add its item at the same moment.
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Integer(literalValue));
                        cItem.setType(4);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isFloat(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Float(literalValue));
                        cItem.setType(6);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isDouble(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Double(literalValue));
                        cItem.setType(8);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isLong(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new BigDecimal(literalValue));
                        cItem.setType(7);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else
                        return "";
                } else {
                    CacheItem cItem = new CacheItem();
                    cItem.setContent(literalValue);
                    cItem.setType(12);
                    cacheBindValues.add(cItem);
                    return " ? ";
                }
            }

            // Inside PropertyIsNull an empty literal becomes SQL NULL with nothing bound. Numbers
            // are tried as float before long and int here, which is a different order from the
            // branch above.
            if (cNode.getParentNode().getNamespaceURI().equals(CacheConstants.OGC_URL) &&
                cNode.getParentNode().getLocalName().equals(CacheConstants.PROPERTYISNULL_TAG)) {
                String literalValue = getFirstNonWSChildNode(cNode)
                                              .getNodeValue().trim();
                if (literalValue == null || literalValue.equals("")) {
                    return " NULL ";
                } else if (!isNumeric(literalValue)) {
                    CacheItem cItem = new CacheItem();
                    cItem.setContent(literalValue);
                    cItem.setType(12);
                    cacheBindValues.add(cItem);
                    return " ? ";
                } else {
                    if (isFloat(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Float(literalValue));
                        cItem.setType(6);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isDouble(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Double(literalValue));
                        cItem.setType(8);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isLong(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new BigDecimal(literalValue));
                        cItem.setType(7);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    } else if (isInt(literalValue)) {
                        CacheItem cItem = new CacheItem();
                        cItem.setContent(new Integer(literalValue));
                        cItem.setType(4);
                        cacheBindValues.add(cItem);
                        return " ? ";
                    }
                }
            }
            boolean datatypeFound = false;
            Node parentComparisonOpNode =
                getNearestComparisonOpParent(cNode, gmlEncodingTbl);
            // Walk up through enclosing comparison operators until one has a PropertyName child.
            // That property's column type, not the literal's own text, then decides how the
            // literal is bound. If no such ancestor exists, the loop ends and the literal is typed
            // from its text below.
            while (!datatypeFound && parentComparisonOpNode != null) {
                Node propNameNode =
                    findNearestPropertyNameChildNode(parentComparisonOpNode,
                                                     gmlEncodingTbl);
                if (propNameNode == null) {
                    parentComparisonOpNode =
                            getNearestComparisonOpParent(parentComparisonOpNode,
                                                         gmlEncodingTbl);
                } else {
                    Node literalNode = getFirstNonWSChildNode(cNode);
                    String propertyNamePath =
                        getFirstNonWSChildNode(propNameNode).getNodeValue();
                    // Only relational columns are type-checked here; an XMLType column leaves the
                    // loop through the break below with datatypeFound still false.
                    if (!isXmlColType(gmlEncodingTbl, tableAlias,
                                      propertyNamePath, nsMap, propNameNode))
						{
                            String[] expectedDataType =
                            generateColumnType(gmlEncodingTbl, tableAlias,
                                               propertyNamePath, nsMap,
                                               propNameNode);

                            logger.finest("******************************************************");
                            logger.finest("propertyNamePath: " +
                                          propertyNamePath);
                            logger.finest("dbType : " + expectedDataType[0]);
                            logger.finest("xmlType : " + expectedDataType[1]);
                            logger.finest("xmlTypeNS : " +
                                          expectedDataType[2]);
                            logger.finest("******************************************************");

                            if (isDBTypeChar(expectedDataType[0]) &&
                                isXMLTypeString(expectedDataType[1])) {
                                CacheItem cItem = new CacheItem();
                                // A wfs:Native literal binds null and only when safeToIgnore is
                                // "True", whatever the vendorId. Every other combination throws
                                // Cache-1009. Both attributes are dereferenced unconditionally, so
                                // each must be present.
                                if (literalNode.getNodeName().equalsIgnoreCase("wfs:Native")) {
                                    // Native literals are accepted only when safe to ignore; they bind as null.
                                    NamedNodeMap attr =
                                        literalNode.getAttributes();
                                    Node vendorId =
                                        attr.getNamedItem("vendorId");
                                    String vendorIdAttrVal =
                                        vendorId.getNodeValue();

                                    Node ignore =
                                        attr.getNamedItem("safeToIgnore");
                                    String isSafeToIgnore =
                                        ignore.getNodeValue();

                                    if (!vendorIdAttrVal.equalsIgnoreCase("Oracle") && isSafeToIgnore.equalsIgnoreCase("True")) {
                                        cItem.setContent(null);
                                    } else if (!vendorIdAttrVal.equalsIgnoreCase("Oracle") && isSafeToIgnore.equalsIgnoreCase("False")) {
                                        throwCacheException("Cache-1009",
                                                            null);
                                    } else if (vendorIdAttrVal.equalsIgnoreCase("Oracle") && isSafeToIgnore.equalsIgnoreCase("True")) {
                                        cItem.setContent(null);
                                    } else if (vendorIdAttrVal.equalsIgnoreCase("Oracle") && isSafeToIgnore.equalsIgnoreCase("False")) {
                                        throwCacheException("Cache-1009",
                                                            null);
                                    } else {
                                        throwCacheException("Cache-1009",
                                                            null);
                                    }
                                } else
                                    cItem.setContent(literalNode.getNodeValue().trim());
                                cItem.setType(12);
                                cacheBindValues.add(cItem);
                            } else if (isDBTypeNumber(expectedDataType[0]) &&
                                       isXMLTypeInteger(expectedDataType[1])) {
                                CacheItem cItem = new CacheItem();
                                // For NUMBER columns with an integer XML type the text is parsed
                                // as an Integer, so a value with a fraction or outside int range
                                // throws NumberFormatException. Integers and doubles are both
                                // bound with type 2.
                                cItem.setContent(new Integer(literalNode.getNodeValue()
                                                         .trim()));
                                cItem.setType(2);
                                cacheBindValues.add(cItem);

                            } else if (isDBTypeNumber(expectedDataType[0]) &&
                                       isXMLTypeDouble(expectedDataType[1])) {
                                CacheItem cItem = new CacheItem();
                                cItem.setContent(new Double(literalNode.getNodeValue()
                                                        .trim()));
                                cItem.setType(2);
                                cacheBindValues.add(cItem);

                            } else if (isDBTypeTS(expectedDataType[0])) {
                                CacheItem cItem = new CacheItem();

                                cItem.setContent(literalNode.getNodeValue()
                                                        .trim());
                                cItem.setType(12);
                                cacheBindValues.add(cItem);

                                // For TIMESTAMP( columns a value containing Z is bound through
                                // translate, which maps each character of '0123456789-:ZT' to the
                                // one at the same position in '0123456789-:  ', so T and Z both
                                // become spaces while digits, dashes and colons stay. The next
                                // test is for a value longer than eleven characters with no T,
                                // read as a space-separated date and time. Any other TIMESTAMP(
                                // value uses the format with a literal "T".
                                if (expectedDataType[0].indexOf("TIMESTAMP(") >=
                                    0 && cItem.strVal().indexOf("Z") >= 0)
                                    return "to_timestamp_tz(translate(?, " +
                                            "'" + "0123456789-:ZT" + "'" +
                                            "," + "'" + "0123456789-:  " +
                                            "'" + "), " + "'" +
                                            "YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM" +
                                            "'" + ") ";
                                else if (expectedDataType[0].indexOf("TIMESTAMP(") >=
                                         0 && cItem.strVal().length() > 11 &&
                                         cItem.strVal().indexOf("T") < 0)
                                    return "to_timestamp_tz(?, " + "'" +
                                            "YYYY-MM-DD HH24:MI:SS.FFTZH:TZM" +
                                            "'" + ") ";
                                else if (expectedDataType[0].indexOf("TIMESTAMP(") >=
                                         0)
                                    return "to_timestamp_tz(?, " + "'" +
                                            "YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM" +
                                            "'" + ") ";
                                else if (expectedDataType[0].indexOf("DATE") >=
                                         0)
                                    return "to_date(translate(?, " + "'" +
                                            "0123456789-:ZT" + "'" + "," +
                                            "'" + "0123456789-:  " + "'" +
                                            "),'YYYY-MM-DD')";
                            }
                            datatypeFound = true;
                            return " ? ";


                    } else {
                        // XMLType column: no type check, the literal is bound by its own type below.
                        break;
                    }
                }
            }
            // Fallback when no typed relational column was found: numbers bind by their own form,
            // with float checked first. Text that isDateTS accepts is wrapped in to_timestamp_tz
            // with the "T" format, and other text binds as a string. An empty literal becomes SQL
            // NULL.
            if (!datatypeFound) {
                String literalValue = getFirstNonWSChildNode(cNode)
                                              .getNodeValue().trim();

                if (literalValue != null && !literalValue.equals("")) {
                    if (isNumeric(literalValue)) {
                        if (isFloat(literalValue)) {
                            CacheItem cItem = new CacheItem();
                            cItem.setContent(new Float(literalValue));
                            cItem.setType(6);
                            cacheBindValues.add(cItem);
                            return " ? ";
                        } else if (isDouble(literalValue)) {
                            CacheItem cItem = new CacheItem();
                            cItem.setContent(new Double(literalValue));
                            cItem.setType(8);
                            cacheBindValues.add(cItem);
                            return " ? ";
                        } else if (isLong(literalValue)) {
                            CacheItem cItem = new CacheItem();
                            // Unlike the earlier long branches, this one binds a Long rather than
                            // a BigDecimal.
                            cItem.setContent(new Long(literalValue));
                            cItem.setType(7);
                            cacheBindValues.add(cItem);
                            return " ? ";
                        } else if (isInt(literalValue)) {
                            CacheItem cItem = new CacheItem();
                            cItem.setContent(new Integer(literalValue));
                            cItem.setType(4);
                            cacheBindValues.add(cItem);
                            return " ? ";
                        } else
                            return "";
                    } else {
                        if (isDateTS(literalValue)) {
                            CacheItem cItem = new CacheItem();
                            cItem.setContent(literalValue);
                            cItem.setType(12);
                            cacheBindValues.add(cItem);
                            return "to_timestamp_tz(?, " + "'" +
                                    "YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM" +
                                    "'" + ") ";
                        } else {
                            CacheItem cItem = new CacheItem();
                            cItem.setContent(literalValue);
                            cItem.setType(12);
                            cacheBindValues.add(cItem);
                            return " ? ";
                        }
                    }
                } else
                    return " NULL ";

            }
        }
        // Elements not handled above, including unrecognised tags, contribute nothing to the
        // clause.
        return "";

    }

boolean isArithmeticNode(Node n)
    {
        if(n==null)
            return (false);
        if(n.getNamespaceURI()==null)
            return (false);
        if(n.getLocalName()==null)
            return (false);
        
        if( (n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.ADD_TAG))  
            || 
            (n.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
            n.getLocalName().equals(CacheConstants.SUB_TAG) ) 
            || 
            (n.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
            n.getLocalName().equals(CacheConstants.MUL_TAG) ) 
            ||
            (n.getNamespaceURI().equals(CacheConstants.OGC_URL) && 
            n.getLocalName().equals(CacheConstants.DIV_TAG) )
           )
            return(true);
        else
            return(false);
    }



    String generateArithmeticExprWhereClause(Node n, ArrayList nsDefns,
        String featureType, ArrayList dynamicWhereClauseParamList, boolean extractMode,
        Hashtable nsHash) throws CacheException
        {
            //process each arithmetic operator and generate where clause
           String str=getOGCAlias(nsDefns);

            /*
            <ogc:Add>
                    <ogc:PropertyName>FieldA</ogc:PropertyName>
                    <ogc:Literal>10.0</ogc:Literal>
            </ogc:Add>
            */
            if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.ADD_TAG))
            {
                //assume that only 2 parameters are allowed
                //recursively check for children which could ber add, sub, mul or div
            
            NodeList nl=n.getChildNodes();
            int paramCount=0;
            Node arg1=null;
            Node arg2=null;
            for (int i = 0; i < nl.getLength(); i++)
                {
                    Node currentNode=nl.item(i);
                    //Make sure that the node is not empty,whitespace text node
                    if(isNotWSNode(currentNode))
                    {
                        paramCount++;
                        if(paramCount==1)
                        {
                                arg1=currentNode;
                        }
                        else if(paramCount==2)
                        {
                                arg2=currentNode;
                        }
                    }
                }
                //recursively find out where clause fragments based on what kind of arithmetic
                //expression is present (if any)
                String expr1=generateArithmeticExprWhereClause(arg1, nsDefns,
                featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                String expr2= generateArithmeticExprWhereClause(arg2, nsDefns, 
                featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                return(" ( "+expr1+" + "+expr2+" ) ");    
            }
/*
            <ogc:Sub>
                    <ogc:PropertyName>FieldA</ogc:PropertyName>
                    <ogc:Literal>10.0</ogc:Literal>
            </ogc:Sub>
*/
           else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.SUB_TAG))
            {
                //assume that only 2 parameters are allowed
                //recursively check for children which could ber add, sub, mul or div
            
            NodeList nl=n.getChildNodes();
            int paramCount=0;
            Node arg1=null;
            Node arg2=null;
            for (int i = 0; i < nl.getLength(); i++)
                {
                    Node currentNode=nl.item(i);
                    //Make sure that the node is not empty,whitespace text node
                    if(isNotWSNode(currentNode))
                    {
                        paramCount++;
                        if(paramCount==1)
                        {
                                arg1=currentNode;
                        }
                        else if(paramCount==2)
                        {
                                arg2=currentNode;
                        }
                    }
                }
                //recursively find out where clause fragments based on what kind of arithmetic
                //expression is present (if any)
                String expr1= generateArithmeticExprWhereClause(arg1, nsDefns,
                 featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                String expr2=generateArithmeticExprWhereClause(arg2, nsDefns,
                 featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                return(" ( "+expr1+" - "+expr2+" ) ");    
            }
/*
<ogc:Div>
        <ogc:PropertyName>FieldA</ogc:PropertyName>
        <ogc:Literal>10.0</ogc:Literal>
</ogc:Div>
*/
           else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.DIV_TAG))
            {
                //assume that only 2 parameters are allowed
                //recursively check for children which could ber add, sub, mul or div
            
            NodeList nl=n.getChildNodes();
            int paramCount=0;
            Node arg1=null;
            Node arg2=null;
            for (int i = 0; i < nl.getLength(); i++)
                {
                    Node currentNode=nl.item(i);
                    //Make sure that the node is not empty,whitespace text node
                    if(isNotWSNode(currentNode))
                    {
                        paramCount++;
                        if(paramCount==1)
                        {
                                arg1=currentNode;
                        }
                        else if(paramCount==2)
                        {
                                arg2=currentNode;
                        }
                    }
                }
                
                //recursively find out where clause fragments based on what kind of arithmetic
                //expression is present (if any)
                String expr1=generateArithmeticExprWhereClause(arg1, nsDefns,
                 featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                String expr2=generateArithmeticExprWhereClause(arg2, nsDefns,
                 featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                return(" ( "+expr1+" / "+expr2+" ) ");    
            }

/*
<ogc:Mul>
        <ogc:PropertyName>FieldA</ogc:PropertyName>
        <ogc:Literal>10.0</ogc:Literal>
</ogc:Mul>
*/

            else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.MUL_TAG))
            {
                //assume that only 2 parameters are allowed
                //recursively check for children which could ber add, sub, mul or div
            
            NodeList nl=n.getChildNodes();
            int paramCount=0;
            Node arg1=null;
            Node arg2=null;
            for (int i = 0; i < nl.getLength(); i++)
                {
                    Node currentNode=nl.item(i);
                    //Make sure that the node is not empty,whitespace text node
                    if(isNotWSNode(currentNode))
                    {
                        paramCount++;
                        if(paramCount==1)
                        {
                                arg1=currentNode;
                        }
                        else if(paramCount==2)
                        {
                                arg2=currentNode;
                        }
                    }
                }
                
                //recursively find out where clause fragments based on what kind of arithmetic
                //expression is present (if any)
               String expr1= generateArithmeticExprWhereClause(arg1, nsDefns,
                featureType, dynamicWhereClauseParamList, extractMode,  nsHash);
               String expr2=generateArithmeticExprWhereClause(arg2, nsDefns,
                featureType, dynamicWhereClauseParamList, extractMode, nsHash);
                return(" ( "+expr1+" * "+expr2+" ) ");    
            }
           
            else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.FUNCTION_TAG))
            {
/*
<Function name="abs">
     <ogc:PropertyName>FieldA</ogc:PropertyName>
     <Literal>10</literal> 
</Function>
*/
           //not yet supported, should simply ignore it
            }
    
/*
<ogc:PropertyName>MEMBER</ogc:PropertyName> 
*/
            else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG))
            {
                
                //This will be an extract expression
                String propertyName=getFirstNonWSChildNode(n).getNodeValue();
                
                if(extractMode)
                {
                    //quotes are doubled so the name stays inside the SQL string literal
                    String safePropertyName=(propertyName==null)?null:propertyName.replace("'","''");
                    String extractClause=" t."+CacheConstants.DATACOLALIAS+".extract('"+"/"+safePropertyName+"/text()"+
                    processNSExtract(nsDefns,featureType, nsHash, n)
                    +".getNumberVal() "+"";
                    
                    return (extractClause);
                    
                }
                else
                    return("");
            }
            
            
/*
<ogc:Literal>10.0</ogc:Literal>
*/
            else if(n.getNamespaceURI().equals(CacheConstants.OGC_URL)  && 
            n.getLocalName().equals(CacheConstants.LITERAL_TAG))
            {
                int i=0;
                if(extractMode)
                {
                String literalStr=getFirstNonWSChildNode(n).getNodeValue().trim();
                if(isNumeric(literalStr))
                {
                    if(isInt(literalStr))
                          {
                              CacheItem dynamicTerm= new CacheItem();
                              dynamicTerm.setContent(new Integer(literalStr));
                              dynamicTerm.setType(4);
                              dynamicWhereClauseParamList.add(dynamicTerm);
                              
                               return(" ? ");
                          }
                          else if(isFloat(literalStr))
                          {
                              CacheItem dynamicTerm= new CacheItem();
                              dynamicTerm.setContent(new Float(literalStr));
                              dynamicTerm.setType(6);
                              dynamicWhereClauseParamList.add(dynamicTerm);
                              
                               return(" ? ");
                          }
                          else if(isDouble(literalStr))
                          {
                              CacheItem dynamicTerm= new CacheItem();
                              dynamicTerm.setContent(new Double(literalStr));
                              dynamicTerm.setType(8);
                              dynamicWhereClauseParamList.add(dynamicTerm);
                              
                               return(" ? ");
                          }
                          else if(isLong(literalStr))
                          {
                              CacheItem dynamicTerm= new CacheItem();
                              dynamicTerm.setContent(new BigDecimal(literalStr));
                              dynamicTerm.setType(7);
                              dynamicWhereClauseParamList.add(dynamicTerm);
                              
                               return(" ? ");
                          }
                    else
                      return("");
                }
                else
                {
                      CacheItem dynamicTerm= new CacheItem();
                      dynamicTerm.setContent(literalStr);
                      dynamicTerm.setType(12);
                      dynamicWhereClauseParamList.add(dynamicTerm);
                      
                       return(" ? ");               
                }
                    
                }
            }
                    
        return("");
        }

    public boolean isXmlColType(ArrayList nsDefns, 
                                String featureType,
                                String propertyName, 
                                Hashtable nsHash,
                                Node node) throws CacheException
    {
            boolean isRootNodeMatched=false;
            boolean isTopLevel=true;
            int nestingOrder=0;


//= Hashtable []				        
//              ATTRNAME        ,		 attrName
//		        COLUMN_DATA_TYPE,	     columnType
//			    ATTRTYPE        ,		 attrType
//			    ATTRTYPENSURL   ,		 attrTypeNSURL

String currentType=null;
String currentTypeNS=null;
String DB_attrType=null;
String attrName=null;
String attrNS=null;
String prevType=null;
String prevTypeNS=null;
String colType=null;
String columnName=null;



            StringTokenizer st=new StringTokenizer(propertyName,"/");

            //check all known tags in the namespace and see if its there 
            //check all known tags in nested tags 
           ArrayList populatedNSDefList= populateNameSpaceDefnList(nsDefns);

            logger.finest("propertyNamePath :"+propertyName);

            while(st.hasMoreTokens())
                {
                     String item=st.nextToken();
                	 logger.finest("item : "+item);

                    String itemNS=getNsUrlSegment(getFullyQualifiedPropertyName(item, populatedNSDefList, nsHash, node));
                	 logger.finest("itemNS : "+itemNS);
                    if(itemNS==null)
                     itemNS=getNsUrlSegment(featureType);
                    String itemName=getNameSegment(getFullyQualifiedPropertyName(item, populatedNSDefList, nsHash, node));
                    
                    //Check for the root tag match (which is the same as the featureType)
                    if (!isRootNodeMatched)
                        {
                            String featureTypeLocalName=this.getNameSegment(featureType);
                            String featureTypeNS=this.getNsUrlSegment(featureType);
                            if(trimNS(item).equals(featureTypeLocalName))
                            {
                                
                        //ensure that no new ns prefix that conflicts occurs in the top level tag
                        //If the top level tag namespace prefix does not match any feature type namespace
                        //urls conclude that there will be a NS prefix conflict
                            if(item.indexOf(":")>-1)
                            {
                                 String nsPrefix= item.substring(0,item.indexOf(":"));
                                
                                if(populatedNSDefList!=null)
                                {
                                    for (int l = 0; l < populatedNSDefList.size(); l++)
                                        {
                                               String nsArr[]=(String[])populatedNSDefList.get(l);
                                               if(nsArr[1].equals(featureTypeNS) &&
                                                  !nsArr[0].equals("xmlns")&&
                                                  !nsArr[0].equals(nsPrefix))
                                               {
                                                   String oldMapValue=WFSProcessor.resolveNSValue(nsHash,node, ("xmlns"+":"+nsPrefix));

                                                   if(oldMapValue==null)
                                                        throwCacheException("Cache-1001",null);
                                               }          
                                        }
                                }
                            }
                            isRootNodeMatched=true;
                            continue;
                            }
                        }                    
                    //If the root tag was matched, procees assuming that the propertyNamePath was correctly formed 
                    //ie the assumption is that the propertyNamePath which looks like root/item1/item2/item3 is 
                    //correspondingly valid in the internal type hierarchies. 
                    if(isTopLevel)
                    {
                                    nestingOrder++;



                       if (isAttribute(item))
                        {
                                String simpleAttrName=item.substring(1);
                                //check for the attribute name
                                 ArrayList alist= (ArrayList)getFeatureTypeAttrs().get(featureType);



				        for (int l = 0; l < alist.size(); l++)
				        {
                                                    Hashtable h=(Hashtable)alist.get(l);

                                                    if(( (String)h.get(CacheConstants.ATTRNAME) ).equals(simpleAttrName))
                                                    {
                                                    	//check for col type
                                                    	//"SDO_GEOMETRY","FLOAT","INT", 
                                                    	//"NUMBER", "VARCHAR", "VARCHAR2", "DATE","TIMESTAMP","XMLTYPE"
                                                    	String tableColType=(String)h.get(CacheConstants.COLUMN_DATA_TYPE);
                                                    	if(tableColType.toUpperCase().indexOf(".XMLTYPE")>-1)     //case insensitive check for .XMLTYPE
                                                    		return true;                                             
                                                    	else
                                                    	{
                                                            //if the attribute is not a handled by another table then theres no point in continuing the search and thus
                                                            //calls an error based on whether if theres any further token to process (via use of hasMoreTokens())
                                                            String attrType=(String)h.get(CacheConstants.ATTRTYPE);
                                                            String attrTypeNS=(String)h.get(CacheConstants.ATTRTYPENSURL);
                                                            if(st.hasMoreTokens())
                                                                      //if theres any more childs then throw error since an attribute cannot act as a parent
                                                                      throwCacheException("Cache-1001",null);
                                                    	}
                                                    }
                                    }
                        }
                        else  //topLevel but not attributes which is the normal case
                        {                                
                                //Assuming it is an element and thus must be present with the type schema
                                 ArrayList alist= (ArrayList)getFeatureTypeTags().get(featureType);

				        	for (int l = 0; l < alist.size(); l++)
				            {
                                                Hashtable h=(Hashtable)alist.get(l);
						//"ATTRNAME"
						//"ATTRTYPENSURL"
						//"ATTRTYPE"
						//"COLUMN_DATA_TYPE"
						//"ATTRNAMENSURL"
                                                String tagName=(String)h.get(CacheConstants.ATTRNAME);
                                                String tagNS=(String)h.get(CacheConstants.ATTRNAMENSURL);

                                                if((tagName).equals(itemName) && tagNS.equals(itemNS))
                                                {
                                                //remember the parent type
                                                prevType=currentType;
                                                prevTypeNS=currentTypeNS;
                                                String prevDBAttrType=DB_attrType;
                                                String prevAttrName=attrName;
                                                String prevAttrNS=attrNS;
                                                        
                                                currentType=(String)h.get(CacheConstants.ATTRTYPE);
                                                currentTypeNS=(String)h.get(CacheConstants.ATTRTYPENSURL);
                                                DB_attrType=(String)h.get(CacheConstants.COLUMN_DATA_TYPE);
                                                attrName=tagName;
                                                attrNS=(String)h.get(CacheConstants.ATTRNAMENSURL);

                                                //eliminate the case where the top level column is an xmltype
                                                if(DB_attrType.toUpperCase().indexOf(".XMLTYPE")>-1)
                                                     return true;

                                                String matchedType=currentType;
                                                String matchedTypeNS=currentTypeNS;
                                                }
                                    }

				}
			isTopLevel=false;
                    }
                    else //not a top level tag
                    {
                        nestingOrder++;
                            if(isAttribute(item))
                            {
                            //the last parent column was not an xmltype (in which case it should have returned true and not executed the code at hand)
                                       
                                        if(nestingOrder==2)
                                        {
                                           //This means it is the firsttime==> the immediate simple child
                                              if(isSimple(DB_attrType))
                                              {
                                                String simpleAttrName=item.substring(1);
                                                ArrayList alist=(ArrayList)this.getFeatureTypeTagAttrs().
                                             get(featureType+
                                             CacheConstants.FIELD_SEP+
                                             attrNS+
                                             CacheConstants.NS_SEP+
                                             attrName);
                                             

                                
                                                    for (int l = 0; l < alist.size(); l++)
                                                    {
                                                                Hashtable h=(Hashtable)alist.get(l);

                                                                if(( (String)h.get(CacheConstants.ATTRNAME) ).equals(simpleAttrName))
                                                                {
                                                                    String tableColType=(String)h.get(CacheConstants.COLUMN_DATA_TYPE);
                                                                    if(tableColType.toUpperCase().indexOf(".XMLTYPE")>-1)     //case insensitive check for .XMLTYPE
                                                                               return true;                                             
                                                                    else
                                                                    {
                                                                    //if the attribute is not a handled by another table then theres no point in continuing the search and thus
                                                                    //calls an error based on whether if theres any further token to process (via use of hasMoreTokens())
                                                                    String attrType=(String)h.get(CacheConstants.ATTRTYPE);
                                                                    String attrTypeNS=(String)h.get(CacheConstants.ATTRTYPENSURL);
                                                                    if(st.hasMoreTokens())
                                                                          //if theres any more childs then throw error since an attribute cannot act as a parent
                                                                          throwCacheException("Cache-1001",null);
                                                                    }
                                                                }

                                                    }
                                              }
                                         else  //First level attribute for complex types
                                         {
                                                String simpleAttrName=item.substring(1);
                                                 ArrayList alist=(ArrayList)
                                                    this.getFeatureTypeComplexTagAttrs().get
                                                    (
                                                    currentTypeNS+
                                                    CacheConstants.NS_SEP+
                                                    currentType+
                                                    CacheConstants.FIELD_SEP);
                                             

                
                                                    for (int l = 0; l < alist.size(); l++)
                                                    {
                                                                Hashtable h=(Hashtable)alist.get(l);

                                                                if(( (String)h.get(CacheConstants.ATTRNAME) ).equals(simpleAttrName))
                                                                {
                                                                    String tableColType=(String)h.get(CacheConstants.DB_ATTRTYPE);
                                                                    if(tableColType.toUpperCase().indexOf(".XMLTYPE")>-1)     //case insensitive check for .XMLTYPE
                                                                               return true;                                             
                                                                    else
                                                                    {
                                                                    //if the attribute is not a handled by another table then theres no point in continuing the search and thus
                                                                    //calls an error based on whether if theres any further token to process (via use of hasMoreTokens())
                                                                    String attrType=(String)h.get(CacheConstants.XML_TYPEATTRTYPE);
                                                                    String attrTypeNS=(String)h.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                                                    if(st.hasMoreTokens())
                                                                          //if theres any more childs then throw error since an attribute cannot act as a parent
                                                                          throwCacheException("Cache-1001",null);
                                                                    }
                                                                }

                                                    }
                                             
                                         }
                                 }
                                 else if(isSimple(DB_attrType))  //nested attribute of a simple tag, looked up under its parent type
                                 {
                                                String simpleAttrName=item.substring(1);
                                                 ArrayList alist=(ArrayList)
                                                    this.getFeatureTypeComplexTagAttrs().get
                                                    (
                                                    prevTypeNS+
                                                    CacheConstants.NS_SEP+
                                                    prevType+
                                                    CacheConstants.FIELD_SEP+
                                                    attrNS+
                                                    CacheConstants.NS_SEP+
                                                    attrName);

                                                    for (int l = 0; l < alist.size(); l++)
                                                    {
                                                                Hashtable h=(Hashtable)alist.get(l);

                                                                if(( (String)h.get(CacheConstants.ATTRNAME) ).equals(simpleAttrName))
                                                                {
                                                                    String tableColType=(String)h.get(CacheConstants.DB_ATTRTYPE);
                                                                    if(tableColType.toUpperCase().indexOf(".XMLTYPE")>-1)     //case insensitive check for .XMLTYPE
                                                                               return true;                                             
                                                                    else
                                                                    {
                                                                    String attrType=(String)h.get(CacheConstants.XML_TYPEATTRTYPE);
                                                                    String attrTypeNS=(String)h.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                                                    if(st.hasMoreTokens())
                                                                          //if theres any more childs then throw error since an attribute cannot act as a parent
                                                                          throwCacheException("Cache-1001",null);
                                                                    }
                                                                }

                                                    }
                                 }
                                 else  //nested attribute of a complex tag
                                 {
                                                String simpleAttrName=item.substring(1);
                                                 ArrayList alist=(ArrayList)
                                                    this.getFeatureTypeComplexTagAttrs().get
                                                    (
                                                    currentTypeNS+
                                                    CacheConstants.NS_SEP+
                                                    currentType+
                                                    CacheConstants.FIELD_SEP);

                                                    for (int l = 0; l < alist.size(); l++)
                                                    {
                                                                Hashtable h=(Hashtable)alist.get(l);

                                                                if(( (String)h.get(CacheConstants.ATTRNAME) ).equals(simpleAttrName))
                                                                {
                                                                    String tableColType=(String)h.get(CacheConstants.DB_ATTRTYPE);
                                                                    if(tableColType.toUpperCase().indexOf(".XMLTYPE")>-1)     //case insensitive check for .XMLTYPE
                                                                               return true;                                             
                                                                    else
                                                                    {
                                                                    String attrType=(String)h.get(CacheConstants.XML_TYPEATTRTYPE);
                                                                    String attrTypeNS=(String)h.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                                                    if(st.hasMoreTokens())
                                                                          //if theres any more childs then throw error since an attribute cannot act as a parent
                                                                          throwCacheException("Cache-1001",null);
                                                                    }
                                                                }

                                                    }
                                 }
                            }

                                 else //do a check for complex/collection and assume property name is valid
                                 {
                                                    //if the prev tag was a collection reference it has a single child,
                                                    //else look the child up among the tags of the complex type
                                                    if(isCollectionRef(currentTypeNS+CacheConstants.NS_SEP+currentType))
				                    {
                                                        Hashtable h1=(Hashtable)(this.getFeatureTypeComplexTags
                                                            (currentTypeNS+CacheConstants.NS_SEP+currentType)).get(0);

                                                        String childName=(String)h1.get(CacheConstants.XML_TYPEATTRNAME);
                                                        String childNS=(String)h1.get(CacheConstants.XML_TYPEATTRNAMENSURL);

                                                        //There would be only one child and should be checked based on namespace
                                                        if(childName.equals(itemName) && childNS.equals(itemNS))
                                                        {
                                                                  prevType=currentType;
                                                                  prevTypeNS=currentTypeNS;
                                                                  String prevDBAttrType=DB_attrType;
                                                                  String prevAttrName=attrName;
                                                                  String prevAttrNS=attrNS;

                                                                  currentType=(String)h1.get(CacheConstants.XML_TYPEATTRTYPE);
                                                                  currentTypeNS=(String)h1.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                                                  DB_attrType=(String)h1.get(CacheConstants.DB_ATTRTYPE);
                                                                  attrName=childName;

                                                                  attrNS=(String)h1.get(CacheConstants.XML_TYPEATTRNAMENSURL);

                                                                  if(DB_attrType.toUpperCase().indexOf(".XMLTYPE")>-1)
                                                                           return true;

                                                                  String matchedType=currentType;
                                                                  String matchedTypeNS=currentTypeNS;
                                                        }


                                                    }
                                                    else //normal type
                                                    {

                                                        ArrayList alist=(ArrayList)this.getFeatureTypeComplexTags
                                                            (currentTypeNS+CacheConstants.NS_SEP+currentType); 
                                                            
                                                            for (int l = 0; l < alist.size(); l++)
                                                            {
                                                                                Hashtable h1=(Hashtable)alist.get(l);

                                                                        String childName=(String)h1.get(CacheConstants.XML_TYPEATTRNAME);
                                                                        String childNS=(String)h1.get(CacheConstants.XML_TYPEATTRNAMENSURL);

                                                                        if(childName.equals(itemName) && childNS.equals(itemNS))
                                                                        {
                                                                              prevType=currentType;
                                                                              prevTypeNS=currentTypeNS;
                                                                              String prevDBAttrType=DB_attrType;
                                                                              String prevAttrName=attrName;
                                                                              String prevAttrNS=attrNS;

                                                                              currentType=(String)h1.get(CacheConstants.XML_TYPEATTRTYPE);
                                                                              currentTypeNS=(String)h1.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                                                                              DB_attrType=(String)h1.get(CacheConstants.DB_ATTRTYPE);
                                                                              attrName=childName;

                                                                              attrNS=(String)h1.get(CacheConstants.XML_TYPEATTRNAMENSURL);

                                                                              if(DB_attrType.toUpperCase().indexOf(".XMLTYPE")>-1)
                                                                                       return true;

                                                                              String matchedType=currentType;
                                                                              String matchedTypeNS=currentTypeNS;
                                                                        }

                                                            }                    
                                                    }
                                 }
                            
                    }
        }
        return(false);
    }

  /**
  * This method handles alias creation for feature type attributes that are
  * of simple types or xmltype
  * Sample Input (topLevelTypeName):      atp:AirportType @ http://atp:Airport
  * Sample Input (propertyNamePath) : atp:Name/atp:Type/atp:Size/@xyz:test
  *
  */

  String generateXmlTypeColumnAlias(ArrayList wfsCapRequestParams, String topLevelTypeName, String propertyNamePath, Hashtable nsToPrefixMap, Node filterNode) throws CacheException
  {
    String dbColumnAlias = null;
    StringTokenizer stringTokenizer = new StringTokenizer(propertyNamePath,"/");
    logger.finest("propertyNamePath : " + propertyNamePath);
    // Every alias is rooted at "t". Each matched element or attribute appends ".COLUMN".
    StringBuffer buf = new StringBuffer("t");
    boolean first = true;
    String lastTagType = null;
    String lastTagTypeNS = null;
    String lastTagColumnDataType = null;
    String lastTagName = null;
    String lastTagNameNS = null;
    String secondLastTagType = null;
    String secondLastTagTypeNS = null;
    Object secondLastTagColumnDataType = null;
    Object secondLastTagName = null;
    String secondLastTagNameNS = null;
    ArrayList pathSoFar = populateNameSpaceDefnList(wfsCapRequestParams);
    int count = 0;
    int pathLen = 0;
    String path = "";
    int i = 0;
    while(stringTokenizer.hasMoreTokens())
    {
      String segment = stringTokenizer.nextToken();
      // path holds exactly the segments consumed so far, joined by "/", and has no leading slash.
      // getSuffix depends on this so that the suffix it returns starts with "/".
      if(i++ == 0)
      path += segment;
      else
      path += "/" + segment;
      String segmentNS = getNsUrlSegment(getFullyQualifiedPropertyName(segment,pathSoFar,nsToPrefixMap,filterNode));

      // A segment whose namespace does not resolve takes the top-level type's namespace.
      if (segmentNS == null)
      {
        segmentNS = getNsUrlSegment(topLevelTypeName);
      }
      String segmentName = getNameSegment(getFullyQualifiedPropertyName(segment,pathSoFar,nsToPrefixMap,filterNode));


      // Until a segment equals the top-level type name, each segment is compared with it. The
      // first match is skipped and is not counted in pathLen. Its prefix must either bind the
      // type's namespace or resolve in the request; otherwise Cache-1001 is thrown.
      if((count == 0))
      {
        String topLevelTypeNameTmp = getNameSegment(topLevelTypeName);
        String topLevelTypeNSTmp = getNsUrlSegment(topLevelTypeName);
        if((trimNS(segment).equals(topLevelTypeNameTmp)))
        {
          if(segment.indexOf(":") > -1)
          {
            String prefix = segment.substring(0,segment.indexOf(":"));
            if(pathSoFar != null)
            {
              for (int i1 = 0; i1 < pathSoFar.size(); i1++)
              {
                String currPathComponent[] = (String[])pathSoFar.get(i1);
                if((currPathComponent[1].equals(topLevelTypeNSTmp)) && (!((String)currPathComponent[0]).equals("xmlns")))
                {
                  if((!((String)currPathComponent[0]).equals(prefix)) && ((WFSProcessor.resolveNSValue(nsToPrefixMap,filterNode,"xmlns:" + prefix)) == null))
                  {
                    throwCacheException ("Cache-1001", null);
                  }
                } //if(currPathComponent[1] 
              }//for loop pathSoFar loop ends
            }

          }//if segment contains ":"    
          count++;
          continue;
        }

      }
      if(first)
      {
        logger.finest("First Path Segment: " + segment);
        pathLen = 1;
        first = false;
        // An attribute directly under the feature type maps to a feature-table column. Any further
        // segment raises Cache-1001.
        if(isAttribute(segment))
        {
          String attrName2 = segment.substring(1);
          ArrayList tmpArrLst = (ArrayList)(getFeatureTypeAttrs().get(topLevelTypeName));
          for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
          {
            Hashtable currAttr = (Hashtable)(tmpArrLst.get(i1));
            if(((String)currAttr.get(CacheConstants.ATTRNAME)).equals(attrName2))
            {
              String attrName = (String)currAttr.get(CacheConstants.COLUMNNAME);
              buf.append("." + attrName);
              if(stringTokenizer.hasMoreTokens())
              {
                throwCacheException ("Cache-1001", null);
              }

            }
          }
        }
        else
        {
          logger.finest("typeName : " + topLevelTypeName);
          logger.finest("itemName : " + segmentName);
          logger.finest("itemNameNs : " + segmentNS);
          ArrayList tmpArrLst = (ArrayList)(getFeatureTypeTags().get(topLevelTypeName));
          for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
          {
            Hashtable currTag = (Hashtable)(tmpArrLst.get(i1));
            String attrName = (String)currTag.get(CacheConstants.ATTRNAME);
            String attrNameNS = (String)currTag.get(CacheConstants.ATTRNAMENSURL);
            logger.finest("attrName : " + attrName);
            logger.finest("attrNameNs : " + attrNameNS);
            if(attrName.equals(segmentName) && attrNameNS.equals(segmentNS))
            {
              // Shift the previous element into the secondLast slots before overwriting. An
              // attribute deeper than level 2 is looked up under the parent element's type.
              secondLastTagType = lastTagType;
              secondLastTagTypeNS = lastTagTypeNS;
              secondLastTagColumnDataType = lastTagColumnDataType;
              secondLastTagName = lastTagName;
              secondLastTagNameNS = lastTagNameNS;
              lastTagType = (String)currTag.get(CacheConstants.ATTRTYPE);
              lastTagTypeNS = (String)currTag.get(CacheConstants.ATTRTYPENSURL);
              lastTagColumnDataType = (String)currTag.get(CacheConstants.COLUMN_DATA_TYPE);

              lastTagName = attrName;
              lastTagNameNS = (String)currTag.get(CacheConstants.ATTRNAMENSURL);
              String attrName3 = (String)currTag.get(CacheConstants.COLUMNNAME);
              buf.append("." + attrName3);

              if(lastTagColumnDataType.toUpperCase().indexOf(".XMLTYPE") > -1 )
              {
                // The element's column is XMLTYPE, so the rest of the path is evaluated inside the
                // document by extractValue and the walk stops here. The suffix is the part of
                // propertyNamePath after the segments used so far. For "atp:Name/atp:Type" with
                // path "atp:Name", it is "/atp:Type", which gives "/atp:Type/text()". Single
                // quotes are doubled because both pieces go inside SQL string literals.
                dbColumnAlias = " extractValue(" + buf.toString() + ",'" + escapeQuotes(getSuffix(propertyNamePath,path))  + "/text()','" + escapeQuotes(getPathNS(wfsCapRequestParams)) + "') ";
                return dbColumnAlias;
              }
              logger.finest("lastTagTypeNS : " + lastTagTypeNS);
              logger.finest("lastTagType : " + lastTagType);
            }

          }

        }//else ends
      }// if (first) ends

      else
      {
        pathLen++;
        if(isAttribute(segment))
        {
          // At depth 2 the attribute belongs to the first-level element. Any other depth uses the
          // complex-type attribute tables.
          if(pathLen == 2)
          {
            if(isSimple(lastTagColumnDataType))
            {
              String attrName2 = segment.substring(1);
              ArrayList tmpArrLst = (ArrayList)(getFeatureTypeTagAttrs().get(topLevelTypeName + CacheConstants.FIELD_SEP + lastTagNameNS + CacheConstants.NS_SEP + lastTagName));
              for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
              {
                Hashtable currAttr = (Hashtable)(tmpArrLst.get(i1));
                if(((String)currAttr.get(CacheConstants.ATTRNAME)).equals(attrName2))
                {
                  String attrName = (String)currAttr.get(CacheConstants.COLUMNNAME);
                  // A simple first-level element keeps its attributes as columns of the feature
                  // table, so the element's column is dropped. For example, "t.NAME" becomes "t"
                  // and then "t.NAME_ATTR".
                  buf = buf.delete(buf.toString().indexOf("."),buf.length());
                  buf.append("." + attrName);
                  if(stringTokenizer.hasMoreTokens())
                  {
                    throwCacheException ("Cache-1001", null);
                  }
                }
              }
            }

            else
            {
              String attrName2 = segment.substring(1);
              // The key is the element's type followed by a trailing FIELD_SEP, with nothing after
              // it.
              ArrayList tmpArrLst = (ArrayList)(getFeatureTypeComplexTagAttrs().get(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP));
              for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
              {
                Hashtable currAttr = (Hashtable)(tmpArrLst.get(i1));
                if(((String)currAttr.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName2))
                {
                  String attrName = (String)currAttr.get(CacheConstants.DB_ATTRNAME);
                  buf.append("." + attrName);
                  if(stringTokenizer.hasMoreTokens())
                  {
                    throwCacheException ("Cache-1001", null);
                  }

                }
              }
            }

          }
          else
          {
            if(isSimple(lastTagColumnDataType))
            {
              String attrName2 = segment.substring(1);
              // The key combines the parent's type with the simple element's namespace and name.
              ArrayList tmpArrLst = (ArrayList)(getFeatureTypeComplexTagAttrs().get(secondLastTagTypeNS + CacheConstants.NS_SEP + secondLastTagType + CacheConstants.FIELD_SEP + lastTagNameNS + CacheConstants.NS_SEP + lastTagName));
              for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
              {
                Hashtable currAttr = (Hashtable)(tmpArrLst.get(i1));
                if(((String)currAttr.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName2))
                {
                  String attrName = (String)currAttr.get(CacheConstants.DB_ATTRNAME);
                  buf.append("." + attrName);
                  if(stringTokenizer.hasMoreTokens())
                  {
                    throwCacheException ("Cache-1001", null);
                  }
                }
              }
            }

            else
            {
              String attrName2 = segment.substring(1);
              ArrayList tmpArrLst = (ArrayList)(getFeatureTypeComplexTagAttrs().get(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP));
              for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
              {
                Hashtable currAttr = (Hashtable)(tmpArrLst.get(i1));
                if(((String)currAttr.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName2))
                {
                  String attrName = (String)currAttr.get(CacheConstants.DB_ATTRNAME);
                  buf.append("." + attrName);
                  if(stringTokenizer.hasMoreTokens())
                  {
                    throwCacheException ("Cache-1001", null);
                  }

                }
              }
            }

          }
        }// if attribute ends
        else
        {
          // For a collection type only the first complex-tag entry is read, and it describes the
          // item element. The current expression is wrapped in a getItem call, so "t.ITEMS" with
          // index 2 becomes "<package>.getItem(t.ITEMS,2)".
          if(isCollectionRef(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType))
          {
            int index = getCollectionIndex(segment);
            ArrayList tmpArrLst = getFeatureTypeComplexTags(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType);
            Hashtable colnInfo = (Hashtable)(tmpArrLst.get(0));
            String attrName = (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAME);
            String attrNameNS = (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
            if(attrName.equals(segmentName) && attrNameNS.equals(segmentNS))
            {
              secondLastTagType = lastTagType;
              secondLastTagTypeNS = lastTagTypeNS;
              secondLastTagColumnDataType = lastTagColumnDataType;
              secondLastTagName = lastTagName;
              secondLastTagNameNS = lastTagNameNS;
              lastTagType = (String)colnInfo.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNS = (String)colnInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String lastTagColumnDataTypeTmp =  (String)colnInfo.get(CacheConstants.DBARRTYPE);
              lastTagName = attrName;
              lastTagNameNS = (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              String attrName3 = (String)colnInfo.get(CacheConstants.DB_ATTRNAME);
              // The package map is keyed by the collection DB type with '.' replaced by '_', so
              // "A.B" is looked up as "A_B".
              lastTagColumnDataType = lastTagColumnDataTypeTmp.replace('.','_');
              String currPackageName = (String)wfsCollectionTypePackageMap.get(lastTagColumnDataType);
              buf = new StringBuffer(currPackageName + ".getItem(" + buf.toString() + "," + index + ")");
            }
          }
          else
          {
            ArrayList tmpArrLst = getFeatureTypeComplexTags(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType);
            logger.finest(lastTagTypeNS + " : " + lastTagType);
            for (int i1 = 0; i1 < tmpArrLst.size(); i1++)
            {
              Hashtable colnInfo = (Hashtable)(tmpArrLst.get(i1));
              String attrName = (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAME);
              String attrNameNS =  (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              if(attrName.equals(segmentName) && attrNameNS.equals(segmentNS))
              {
                secondLastTagType = lastTagType;
                secondLastTagTypeNS = lastTagTypeNS;
                secondLastTagColumnDataType = lastTagColumnDataType;
                secondLastTagName = lastTagName;
                secondLastTagNameNS = lastTagNameNS;
                lastTagType = (String)colnInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                lastTagTypeNS = (String)colnInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                lastTagColumnDataType = (String)colnInfo.get(CacheConstants.DB_ATTRTYPE);
                lastTagName = attrName;
                lastTagNameNS = (String)colnInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                String attrName3 = (String)colnInfo.get(CacheConstants.DB_ATTRNAME);
                buf.append("." + attrName3);
                if(lastTagColumnDataType.toUpperCase().indexOf(".XMLTYPE") > -1 )
                {
                  // Same XMLTYPE cut-off as for a first-level element: the remaining path goes to
                  // extractValue with the request's namespace declarations.
                  dbColumnAlias = " extractValue(" + buf.toString() + ",'" + escapeQuotes(getSuffix(propertyNamePath,path))  + "/text()','" + escapeQuotes(getPathNS(wfsCapRequestParams)) + "') ";
                  return dbColumnAlias;
                }

              }
            }
          }
        }
      }
    }// While tokens loop ends
    // No XMLTYPE column was reached, so the alias is the dotted column path, for example
    // "t.ADDR.CITY".
    dbColumnAlias = buf.toString();
    return dbColumnAlias;
  }

  /**
   * prefix must be a leading part of path. What follows it is returned, so ("a/b/c", "a") gives
   * "/b/c".
   */
  String getSuffix(String path,String prefix)
  {

    return path.substring(prefix.length());
  }


  /**
   * Collects only the entries whose name contains the XMLNS marker, as name="url" pairs each
   * followed by a space. For example {"xmlns:atp","U"} gives xmlns:atp="U" and a trailing space.
   * An empty list gives "".
   */
  String getPathNS(ArrayList pathSoFar)
  {
    String NS = "";
    for (int i1 = 0; i1 < pathSoFar.size(); i1++)
    {
      String currPathComponent[] = (String[])pathSoFar.get(i1);
      if(currPathComponent[0].indexOf(CacheConstants.XMLNS) > -1)
      {
        NS += currPathComponent[0] + "=\"" + currPathComponent[1] + "\" ";
      }
    }
    return NS;
  }

  public boolean isInt(String s)
  {
    boolean isInt = false;
    try
    {
      Integer.parseInt(s);
      isInt = true;
    }
    catch (NumberFormatException e)
    {
    }

    return isInt;
  }

  /**
   * Any constant not listed returns null, and -1 returns "NONTS". The G-prefixed constants map to
   * names without the G.
   */
  public String getTSParamType(int type)
  {

    if(type == CacheConstants.TIMESTAMP)
    return"TIMESTAMP";
    if(type == CacheConstants.TIME)
    return "TIME";
    if(type == CacheConstants.GYEARMONTH)
    return "YEARMONTH";
    if(type == CacheConstants.GMONTHDAY)
    return"MONTHDAY";
    if(type == CacheConstants.GYEAR)
    return"YEAR";
    if(type == CacheConstants.GMONTH)
    return "MONTH";
    if(type == CacheConstants.GDAY)
    return "DAY";
    if(type == CacheConstants.DURATION)
    return "DURATION";
    if(type == -1)
    return "NONTS";
    return null;
  }

  /**
   * The tests run in order and the first match wins. TIMESTAMP is never returned here, and
   * anything unmatched gives "NONTS", never null.
   */
  public String getTSParamType(String s)
  {

    if(DateUtil.isTime(s))
    return "TIME";
    if(DateUtil.isYearMonth(s))
    return"YEARMONTH";
    if(DateUtil.isMonthDay(s))
    return "MONTHDAY";
    if(DateUtil.isYear(s))
    return"YEAR";
    if(DateUtil.isMonth(s))
    return"MONTH";
    if(DateUtil.isDay(s))
    return "DAY";
    if(DateUtil.isDuration(s))
    return "DURATION";

    return "NONTS";
  }

  public boolean isDateTS(String s)
  {
    return true;
  }

  public boolean isDouble(String s)
  {
    boolean isDouble = false;
    try
    {
      Double.parseDouble(s);
      isDouble = true;
    }
    catch (NumberFormatException e)
    {
    }

    return isDouble;
  }

  public boolean isFloat(String s)
  {
    boolean isFloat = false;
    try
    {
      Float.parseFloat(s);
      isFloat = true;
    }
    catch (NumberFormatException e)
    {
    }

    return isFloat;
  }

  public boolean isLong(String s)
  {
    boolean isLong = false;
    try
    {
      Long.parseLong(s);
      isLong = true;
    }

    catch (NumberFormatException e)
    {
    }
    return isLong;
  }

  /**
   * Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", so these count as
   * numeric.
   */
  public boolean isNumeric(String s)
  {

    if( isInt(s) || isDouble(s) || isFloat(s) || isLong(s)  )
    return true;
    else
    return false;
  }
  /**
   * Only all-lower-case or all-upper-case names match. A mixed-case name returns false.
   */
  boolean isDBTypeChar(String  type)
  {
    if(type.equals("varchar2") || type.equals("VARCHAR2") ||
    type.equals("char") || type.equals("CHAR") ||
    type.equals("nvarchar2") || type.equals("NVARCHAR2")
    )
    return true;
    else
    return false;
  }

  boolean isDBTypeNumber(String  type)
  {
    if(type.equals("number") || type.equals("NUMBER") || type.equals("integer") || type.equals("INTEGER") ||type.equals("float") || type.equals("FLOAT") )
    return true;
    else
    return false;
  }
  /**
   * Timestamps are recognised only with a precision in parentheses, as in "TIMESTAMP(6)". DATE
   * must match exactly.
   */
  boolean isDBTypeTS(String  type)
  {
    if(type.indexOf("timestamp(") < 0 && type.indexOf("TIMESTAMP(")  < 0 && type.equals("DATE")   == false &&  type.equals("date")  == false)
    return false;
    else
    return true;
  }
  boolean isXMLTypeString(String  type)
  {
    if(type.equals("string"))
    return true;
    else
    return false;
  }
  boolean isXMLTypeInteger(String  type)
  {
    // boolean is handled as an integer type.
    if(type.equals("integer") || type.equals("boolean"))
    return true;
    else
    return false;
  }
  boolean isXMLTypeDouble(String  type)
  {
    if(type.equals("double"))
    return true;
    else
    return false;
  }
  /**
   * The node itself is never tested, only its ancestors, nearest first. Reaching an ogc Filter
   * element ends the search with null. The first ancestor that is one of the eight comparison
   * operators is returned.
   */
  Node getNearestComparisonOpParent(Node node, ArrayList wfsRequestParams)
  {
    String ogcAlias = getOGCAlias(wfsRequestParams);
    if(node == null) return null;
    if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.FILTER_TAG) )
    {
      return null;
    }
    Node parent = node.getParentNode();
    if(parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISEQUALTO_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISBETWEEN_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISLESSTHAN_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISLIKE_TAG)
       ||
       parent.getNamespaceURI().equals(CacheConstants.OGC_URL) && parent.getLocalName().equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)
      )
    {
      return parent;
    }
    else
    {
      return getNearestComparisonOpParent(parent, wfsRequestParams);
    }

  }
  /**
   * Depth-first search in document order that returns the first ogc PropertyName found. Children
   * that fail isNotWSNode are neither matched nor descended into.
   */
  Node findNearestPropertyNameChildNode(Node node, ArrayList wfsRequestParams)
  {
    String ogcAlias = getOGCAlias(wfsRequestParams);
    if(node == null) return null;
    NodeList childList = node.getChildNodes();
    for(int i=0;i < childList.getLength();i++)
    {
      Node child = childList.item(i);
      if(isNotWSNode(child))
      {
        if(child.getNamespaceURI().equals(CacheConstants.OGC_URL) && child.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG))
        {
          return child;
        }
        else
        {
          Node foundNode = findNearestPropertyNameChildNode(child,wfsRequestParams);
          if(foundNode != null) return foundNode;
        }
      }
    }
    return null;
  }

  boolean isAttribute(String pathSegment)
  {
    if(pathSegment == null)
    {
      return false;
    }
    // Only a leading "@" marks an attribute. An "@" elsewhere in the segment does not.
    if(pathSegment.indexOf("@") == 0)
    {
      return true;
    }
    else return false;
  }

  boolean isSimple(String XMLColumnDataType)
  {
    // Unqualified types, meaning no schema dot, are simple. SDO_GEOMETRY is also treated as simple
    // even when qualified.
    if(XMLColumnDataType.indexOf(".") < 0 ||  XMLColumnDataType.toUpperCase().indexOf(".SDO_GEOMETRY") > -1)
    {
      return true;
    }
    else return false;
  }
  String getExpandedName(String name,ArrayList pathSoFar,String defaultNS,Hashtable nsToPrefixMap,Node filterNode)
  {
    // An unprefixed name takes defaultNS. A prefixed name whose prefix does not resolve in the
    // request returns null.
    if(name.indexOf(":") < 0) return defaultNS + CacheConstants.NS_SEP + name;
    String prefix = name.substring(0,name.indexOf(":"));
    String segmentName = trimNS(name);
    String segmentNS = WFSProcessor.resolveNSValue(nsToPrefixMap,filterNode,"xmlns:" + prefix);

    if(segmentNS  == null) return null;
    return  segmentNS + CacheConstants.NS_SEP + segmentName;
  }
  String normalizePath(ArrayList  wfsCapRequestParams,String path,String nameSpaceOfPath,Hashtable nsToPrefixMap,Node filterNode)
  {
    String segmentName = getNameSegment(nameSpaceOfPath);
    String segmentNS = getNsUrlSegment(nameSpaceOfPath);

    StringTokenizer stk = new StringTokenizer(path,"/");
    String normalizedPath = "";
    boolean first = true;
    while(stk.hasMoreTokens())
    {
      String s  = stk.nextToken();
      String name = trimNS(s);
      if(first)
      {
        first = false;
        // A leading segment that names the type is absorbed into nameSpaceOfPath. Later segments
        // are expanded and joined with "/".
        if(!name.equals(segmentName))
        {
          normalizedPath += nameSpaceOfPath;
          normalizedPath += getExpandedName(s,wfsCapRequestParams,segmentNS,nsToPrefixMap,filterNode);
        }
        else
        {
          normalizedPath += nameSpaceOfPath;
        }
      }
      else
      normalizedPath += "/" + getExpandedName(s,wfsCapRequestParams,segmentNS,nsToPrefixMap,filterNode);
    }

    return normalizedPath;
  }
  String expandNSPath(String path,ArrayList  wfsCapRequestParams,CacheManager cacheManager,Hashtable nsToPrefixMap,Node filterNode)
  {
    StringTokenizer stk = new StringTokenizer(path,"/");
    String normalizedPath = "";
    String segmentNS = "";
    boolean first = true;
    int i = 0;
    while(stk.hasMoreTokens())
    {
      boolean isattrib = false;
      String pathElemNSUrl = null;
      String s  = stk.nextToken();
      // "@p:name" yields prefix p and "<url><NS_SEP>@name", keeping the "@" after the separator.
      // One unresolvable prefix makes the whole result null.
      if(s != null && !s.equals("") && s.indexOf(":") > -1)
      {
        if(s.indexOf("@") == 0 )
        isattrib = true;
        String prefix = s.substring(0,s.indexOf(":"));
        if(isattrib)
        {
          prefix = prefix.substring(1);
        }
        String segmentName = s.substring(s.indexOf(":") + 1);
        if(pathElemNSUrl == null)
        pathElemNSUrl = WFSProcessor.resolveNSValue(nsToPrefixMap,filterNode,"xmlns:" + prefix);
        if(pathElemNSUrl == null)
        {
          return null;
        }
        if(!isattrib)
        pathElemNSUrl = pathElemNSUrl + CacheConstants.NS_SEP + segmentName;
        else
        pathElemNSUrl = pathElemNSUrl + CacheConstants.NS_SEP + "@"  + segmentName;
      }

      else
      {
        if(s.indexOf("@") == 0 )
        isattrib = true;
        // Unprefixed segments, attributes included, get WFSConstants.NULL as their namespace.
        pathElemNSUrl = WFSConstants.NULL + CacheConstants.NS_SEP + s;
      }
      if(first)
      {
        normalizedPath += pathElemNSUrl;
        first = false;

      }
      else
      {
        // Expanded segments are joined with SPATIALPATHELEMSEP, not "/".
        normalizedPath += CacheConstants.SPATIALPATHELEMSEP + pathElemNSUrl;
      }


    }
    return normalizedPath;
  }

  boolean matchPath(ArrayList  wfsCapRequestParams,String path,String topLevelTypeName,String matchStr,Hashtable nsToPrefixMap,Node filterNode)
  {
    ArrayList pathSoFar = populateNameSpaceDefnList(wfsCapRequestParams);
    String expandedPath = expandNSPath(path,pathSoFar,this,nsToPrefixMap,filterNode);
    // This is an exact string comparison, so matchStr must already be in the expandNSPath form.
    if(expandedPath.equals(matchStr))
    {

      return true;
    }
    else
    return false;
  }

  //Get full path with NS prefixed to each path element
  String getFullSpatialPath(String path , String topLevelTypeName,Hashtable nsToPrefixMap,Node filterNode)
  {

    if(path.indexOf("/") < 0)
    return "/" + topLevelTypeName + CacheConstants.NS_SEP + path;
    StringTokenizer stk = new StringTokenizer(path,"/");
    String resultPath = "";
    while(stk.hasMoreTokens())
    {
      String nextToken = stk.nextToken();
      resultPath += "/" + topLevelTypeName + CacheConstants.NS_SEP + nextToken;
    }
    return resultPath;
  }
  String generateColumnAlias(ArrayList wfsCapRequestParams, String topLevelTypeName, String columnPath, Hashtable nsToPrefixMap, Node filterNode) throws CacheException
  {
    return generateColumnAlias(wfsCapRequestParams,topLevelTypeName,columnPath,false,nsToPrefixMap,filterNode);
  }

  /**
   * Builds the column expression for a property path, such as "t.COL" or "t.COL.ATTR", or
   * "<name>.getItem(<expr>,<n>)" for a collection item. Geometry properties are resolved first,
   * against the spatial column lists. A path segment that matches no entry leaves the expression
   * and the tracked type unchanged, so such a path yields a shorter alias instead of an error.
   */
  String generateColumnAlias(ArrayList nsDefns, String typeName, String propertyNamePath, boolean isGeomProperty, Hashtable prefixDefnMap, Node filterEncodingNode) throws CacheException {


    StringTokenizer strToken = new StringTokenizer(propertyNamePath, "/");
    logger.finest("propertyNamePath : " + propertyNamePath);
    int pathSegCounter = 0;
    StringBuffer columnAlias = new StringBuffer("t");
    boolean isFirst = true;
    String lastTagType = null;
    String lastTagTypeNs = null;
    String lastDataType = null;
    String lastTagName = null;
    String lastTagNameNsPrefix = null;
    String lastTagNameNs = null;
    String secLastTagPath = null;
    String secLastTagType = null;
    String secLastTagTypeNs = null;
    String nextColname = null;
    ArrayList<String[]> nsDefnsRevised = populateNameSpaceDefnList(nsDefns);

    boolean typeNameMatched = false;


    //strip out root element and replacing its alias with 't'
    //Spatial column match-Start
    if (isGeomProperty) {
      ArrayList alSpatialCols = getFeatureTypeSpatialColList(typeName);
      for (int i = 0; i < alSpatialCols.size(); i++) {
        ArrayList spatialCols = (ArrayList)alSpatialCols.get(i);
        for (int j = 0; j < spatialCols.size(); j++) {
          String spCol = (String)spatialCols.get(j);
          String itemPropPath = propertyNamePath;
          int idx = -1;
          // A trailing [n] selects an offset from the matched spatial column
          if (itemPropPath.indexOf("]") == (propertyNamePath.length() - 1)) {
            itemPropPath = propertyNamePath.substring(0, propertyNamePath.lastIndexOf("["));
            String slno = propertyNamePath.substring(propertyNamePath.lastIndexOf("[") + 1, propertyNamePath.lastIndexOf("]"));
            // Converts the one-based index to zero-based, so "[1]" gives the same column as no
            // index. A non-numeric index makes new Integer throw NumberFormatException.
            idx = new Integer(slno).intValue() - 1;
          }
          if (matchPath(nsDefns, itemPropPath, typeName, spCol, prefixDefnMap, filterEncodingNode)) {
            if (idx == -1) {
              // The first spatial column that matches wins, so the order of the lists decides
              // between candidates.
              return "t.SPATIALCOL" + i;
            }
            else {
              return "t.SPATIALCOL" + (i + idx);
            }
          }
        }
      }
    }
    //Spatial column match-End

    while (strToken.hasMoreTokens()) {
      String qualPropPath = strToken.nextToken();
      // A segment with no namespace of its own takes the feature type's namespace.
      String nsURL = getNsUrlSegment(getFullyQualifiedPropertyName(qualPropPath, nsDefnsRevised, prefixDefnMap, filterEncodingNode));
      if (nsURL == null) {
        nsURL = getNsUrlSegment(typeName);
      }
      String itemName = getNameSegment(getFullyQualifiedPropertyName(qualPropPath, nsDefnsRevised, prefixDefnMap, filterEncodingNode));

      // Ignore the root node.
      if (typeNameMatched == false) {
        String tmpTypeName = getNameSegment(typeName);
        String tmpTypeNameNs = getNsUrlSegment(typeName);

        // Skip the root node when it names the feature type
        if (trimNS(qualPropPath).equals(tmpTypeName)) {
          // Check if correct prefix is used
          if (qualPropPath.indexOf(":") > -1) {
            String propertyNamePrefix = qualPropPath.substring(0, qualPropPath.indexOf(":"));
            if (nsDefnsRevised != null) {
              for (int i = 0; i < nsDefnsRevised.size(); i++) {
                String[] nsPrefixDefn = (String[])nsDefnsRevised.get(i);
                if (nsPrefixDefn[1].equals(tmpTypeNameNs)) {
                  // A prefix that differs from a declared prefix for the type's namespace is
                  // accepted only if the request context can still resolve it. Otherwise
                  // Cache-1001 is thrown. Default "xmlns" declarations are never held against the
                  // prefix.
                  if (!nsPrefixDefn[0].equals("xmlns") && !nsPrefixDefn[0].equals(propertyNamePrefix)) {
                    String nsVal = WFSProcessor.resolveNSValue(prefixDefnMap, filterEncodingNode, "xmlns:" + propertyNamePrefix);
                    if (nsVal == null) {
                      // This is not common namespace
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              }
            }
          }
          typeNameMatched = true;
          // The skipped root segment does not clear isFirst, because it jumps past the end of the
          // loop body. The next segment is therefore treated as the first property.
          continue;
        }
      }

      if (isFirst) //First path segment
      {
        logger.finest("First Path Segment: " + qualPropPath);
        pathSegCounter = 1;
        // An attribute on the feature element maps straight to a table column. It must be the last
        // segment, or Cache-1001 is thrown.
        if (isAttribute(qualPropPath)) {
          String attrName = qualPropPath.substring(1);
          ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeAttrs().get(typeName);
          for (int i = 0; i < alTagAttrInfo.size(); i++) {
            Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
            if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
              String colName = (String)attrInfo.get(CacheConstants.COLUMNNAME);
              columnAlias.append("." + colName);

              //Checking if no more tokens then Type matching is OK
              if (!strToken.hasMoreTokens()) {

              } else {
                throwCacheException("Cache-1001", null);
              }
            }
          }
        } else {
          logger.finest("typeName : " + typeName);
          logger.finest("itemName : " + itemName);
          logger.finest("itemNameNs : " + nsURL);
          // A top-level element matches only when both its local name and its namespace agree. The
          // previous type is moved into secLast*, because attribute lookups two levels down need
          // it.
          ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeTags().get(typeName);
          if (alTagAttrInfo != null) {
            logger.finest("***********************");
            for (int i = 0; i < alTagAttrInfo.size(); i++) {
              logger.finest("columnsInfo index: " + i);
              Hashtable tagAttrInfo = (Hashtable)alTagAttrInfo.get(i);
              String attrName = (String)tagAttrInfo.get(CacheConstants.ATTRNAME);
              String attrNameNs = (String)tagAttrInfo.get(CacheConstants.ATTRNAMENSURL);
              logger.finest("attrName : " + attrName);
              logger.finest("attrNameNs : " + attrNameNs);
              if (attrName.equals(itemName) && attrNameNs.equals(nsURL)) {
                secLastTagPath = qualPropPath;
                secLastTagType = lastTagType;
                secLastTagTypeNs = lastTagTypeNs;
                nextColname = lastDataType;
                lastTagName = attrName;
                lastTagType = (String)tagAttrInfo.get(CacheConstants.ATTRTYPE);
                lastTagTypeNs = (String)tagAttrInfo.get(CacheConstants.ATTRTYPENSURL);
                lastDataType = (String)tagAttrInfo.get(CacheConstants.COLUMN_DATA_TYPE);
                lastTagName = attrName;
                lastTagNameNs = (String)tagAttrInfo.get(CacheConstants.ATTRNAMENSURL);

                String colName = (String)tagAttrInfo.get(CacheConstants.COLUMNNAME);
                columnAlias.append("." + colName);
                logger.finest("lastTagTypeNS : " + lastTagTypeNs);
                logger.finest("lastTagType : " + lastTagType);
              }
            }
            logger.finest("***********************");
          }
        }
      } else //Second path segment onwards
      {
        pathSegCounter++;
        if (isAttribute(qualPropPath)) {
          // A count of 2 means the attribute sits directly on a top-level property element.
          if (pathSegCounter == 2) {
            if (isSimple(lastDataType)) {
              String attrName = qualPropPath.substring(1);
              // For a simple-typed element, each attribute has its own column. The lookup key is
              // typeName + FIELD_SEP + elementNs + NS_SEP + elementName.
              ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeTagAttrs().get(typeName + CacheConstants.FIELD_SEP + lastTagNameNs + CacheConstants.NS_SEP + lastTagName);
              for (int i = 0; i < alTagAttrInfo.size(); i++) {
                Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
                if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
                  String colName = (String)attrInfo.get(CacheConstants.COLUMNNAME);
                  // The element's column is replaced, not extended. "t.C1" is cut back to "t",
                  // then becomes "t.C2".
                  columnAlias = columnAlias.delete(columnAlias.toString().indexOf("."), columnAlias.length());
                  columnAlias.append("." + colName);
                  //Checking if no more tokens then Type matching is OK
                  if (!strToken.hasMoreTokens()) {

                  } else {
                    throwCacheException("Cache-1001", null);
                  }
                }
              }
            } else {
              String attrName = qualPropPath.substring(1);
              // For a complex-typed element, the attribute is a field of the object column. The
              // key is the type followed by FIELD_SEP with nothing after it.
              ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP);
              for (int i = 0; i < alTagAttrInfo.size(); i++) {
                Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
                if (((String)attrInfo.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName)) {
                  String dbAttrName = (String)attrInfo.get(CacheConstants.DB_ATTRNAME);
                  columnAlias.append("." + dbAttrName);
                  //Checking if no more tokens then Type matching is OK
                  if (!strToken.hasMoreTokens()) {

                  } else {
                    throwCacheException("Cache-1001", null);
                  }
                }
              }
            }
          } else if (isSimple(lastDataType)) {
            String attrName = qualPropPath.substring(1);
            ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(secLastTagTypeNs + CacheConstants.NS_SEP + secLastTagType + CacheConstants.FIELD_SEP + lastTagNameNs + CacheConstants.NS_SEP + lastTagName);
            for (int i = 0; i < alTagAttrInfo.size(); i++) {
              Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
              if (((String)attrInfo.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName)) {
                String dbAttrName = (String)attrInfo.get(CacheConstants.DB_ATTRNAME);
                columnAlias.append("." + dbAttrName);
                //Checking if no more tokens then Type matching is OK
                if (!strToken.hasMoreTokens()) {

                } else {
                  throwCacheException("Cache-1001", null);
                }
              }
            }
          } else {
            String attrName = qualPropPath.substring(1);
            ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP);
            for (int i = 0; i < alTagAttrInfo.size(); i++) {
              Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
              if (((String)attrInfo.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName)) {
                String dbAttrName = (String)attrInfo.get(CacheConstants.DB_ATTRNAME);
                columnAlias.append("." + dbAttrName);

                //Checking if no more tokens then Type matching is OK
                if (!strToken.hasMoreTokens()) {

                } else {
                  throwCacheException("Cache-1001", null);
                }
              }
            }
          }
        } else {
          // For a collection type, only the first complex-tag entry is read, and it describes the
          // item element. Segments under a collection must carry "[n]", because getCollectionIndex
          // reads the index from the brackets.
          if (isCollectionRef(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType)) {
            int index = getCollectionIndex(qualPropPath);
            Hashtable itemInfo = (Hashtable)(getFeatureTypeComplexTags(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType).get(0));
            String xmlAttrName = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAME);
            String xmlAttrNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);

            if (xmlAttrName.equals(itemName) && xmlAttrNameNs.equals(nsURL)) {
              secLastTagPath = qualPropPath;
              secLastTagType = lastTagType;
              secLastTagTypeNs = lastTagTypeNs;
              nextColname = lastDataType;
              lastTagName = xmlAttrName;
              lastTagType = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String packageName = (String)itemInfo.get(CacheConstants.DBARRTYPE);
              lastTagName = xmlAttrName;
              lastTagNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              String colName = (String)itemInfo.get(CacheConstants.DB_ATTRNAME);
              // Package names are stored with dots, but the map keys use underscores. For example
              // "a.b" becomes "a_b". This value becomes lastDataType for the segments that follow.
              lastDataType = packageName.replace('.', '_');
              String cName = (String)wfsCollectionTypePackageMap.get(lastDataType);
              // The whole expression built so far becomes the first argument. With the name "F",
              // alias "t.C" and index 2, this gives "F.getItem(t.C,2)". The index is passed
              // exactly as written in the path, without conversion to zero-based.
              columnAlias = new StringBuffer(cName + ".getItem(" + columnAlias.toString() + "," + index + ")");
            }
          } else {
            // An element inside a complex type is matched by name and namespace, and appends its
            // DB attribute as the next dotted field.
            ArrayList alComplexTags = getFeatureTypeComplexTags(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType);
            logger.finest(lastTagTypeNs + " : " + lastTagType);
            for (int i = 0; i < alComplexTags.size(); i++) {
              Hashtable itemInfo = (Hashtable)alComplexTags.get(i);
              String xmlAttrName = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAME);
              String xmlAttrNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);

              if (xmlAttrName.equals(itemName) && xmlAttrNameNs.equals(nsURL)) {
                secLastTagPath = qualPropPath;
                secLastTagType = lastTagType;
                secLastTagTypeNs = lastTagTypeNs;
                nextColname = lastDataType;
                lastTagName = xmlAttrName;
                lastTagType = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                lastTagTypeNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                lastDataType = (String)itemInfo.get(CacheConstants.DB_ATTRTYPE);
                lastTagName = xmlAttrName;
                lastTagNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                String colName = (String)itemInfo.get(CacheConstants.DB_ATTRNAME);
                columnAlias.append("." + colName);
              }
            }
          }
        }
      }
      isFirst = false;
    }
    return columnAlias.toString();
  }


  /**
   * Walks the path the same way as generateColumnAlias and returns {db data type, XML type name,
   * XML type namespace} of the last matched segment. Entries stay null when nothing matches.
   * Geometry paths get no separate handling here, and collection indexes are not read.
   */
  String[] generateColumnType(ArrayList nsDefns, String typeName, String propertyNamePath, Hashtable prefixDefnMap, Node filterEncodingNode) throws CacheException {


    StringTokenizer strToken = new StringTokenizer(propertyNamePath, "/");
    int pathSegCounter = 0;
    boolean isFirst = true;
    String lastTagType = null;
    String lastTagTypeNs = null;
    String lastDataType = null;
    String lastTagName = null;
    String lastTagNameNsPrefix = null;
    String lastTagNameNs = null;
    String secLastTagPath = null;
    String secLastTagType = null;
    String secLastTagTypeNs = null;
    String nextColname = null;
    String xmlDataType = null;
    String xmlTypeType = null;
    String xmlTypeTypeNs = null;
    ArrayList<String[]> nsDefnsRevised = populateNameSpaceDefnList(nsDefns);
    boolean typeNameMatched = false;

    //strip out root element and replacing its alias with 't'
    while (strToken.hasMoreTokens()) {
      String qualPropPath = strToken.nextToken();
      String nsURL = getNsUrlSegment(getFullyQualifiedPropertyName(qualPropPath, nsDefnsRevised, prefixDefnMap, filterEncodingNode));
      if (nsURL == null) {
        nsURL = getNsUrlSegment(typeName);
      }
      String itemName = getNameSegment(getFullyQualifiedPropertyName(qualPropPath, nsDefnsRevised, prefixDefnMap, filterEncodingNode));

      // Skips the root segment that names the feature type, and applies the same prefix check as
      // generateColumnAlias.
      if (typeNameMatched == false) {
        String tmpTypeName = getNameSegment(typeName);
        String tmpTypeNameNs = getNsUrlSegment(typeName);

        // Skip the root node when it names the feature type
        if (trimNS(qualPropPath).equals(tmpTypeName)) {
          // Check if correct prefix is used
          if (qualPropPath.indexOf(":") > -1) {
            String propertyNamePrefix = qualPropPath.substring(0, qualPropPath.indexOf(":"));
            if (nsDefnsRevised != null) {
              for (int i = 0; i < nsDefnsRevised.size(); i++) {
                String[] nsPrefixDefn = (String[])nsDefnsRevised.get(i);
                if (nsPrefixDefn[1].equals(tmpTypeNameNs)) {
                  if (!nsPrefixDefn[0].equals("xmlns") && !nsPrefixDefn[0].equals(propertyNamePrefix)) {
                    String nsVal = WFSProcessor.resolveNSValue(prefixDefnMap, filterEncodingNode, "xmlns:" + propertyNamePrefix);
                    if (nsVal == null) {
                      // This is not common namespace
                      throwCacheException("Cache-1001",null);
                    }
                  }
                }
              }
            }
          }
          typeNameMatched = true;
          continue;
        }
      }

      // The first property segment looks up either the feature's own attributes or its top-level
      // elements.
      if (isFirst) //First path segment
      {
        pathSegCounter = 1;
        if (isAttribute(qualPropPath)) {
          String attrName = qualPropPath.substring(1);
          ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeAttrs().get(typeName);
          for (int i = 0; i < alTagAttrInfo.size(); i++) {
            Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
            if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
              xmlDataType = (String)attrInfo.get(CacheConstants.COLUMN_DATA_TYPE);
              xmlTypeType = (String)attrInfo.get(CacheConstants.ATTRTYPE);
              xmlTypeTypeNs = (String)attrInfo.get(CacheConstants.ATTRTYPENSURL);
            }
          }
        } else {
          ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeTags().get(typeName);
          for (int i = 0; i < alTagAttrInfo.size(); i++) {
            Hashtable tagAttrInfo = (Hashtable)alTagAttrInfo.get(i);
            String attrName = (String)tagAttrInfo.get(CacheConstants.ATTRNAME);
            String attrNameNs = (String)tagAttrInfo.get(CacheConstants.ATTRNAMENSURL);

            if (attrName.equals(itemName) && attrNameNs.equals(nsURL)) {
              secLastTagPath = qualPropPath;
              secLastTagType = lastTagType;
              secLastTagTypeNs = lastTagTypeNs;
              nextColname = lastDataType;
              lastTagName = attrName;
              lastTagType = (String)tagAttrInfo.get(CacheConstants.ATTRTYPE);
              lastTagTypeNs = (String)tagAttrInfo.get(CacheConstants.ATTRTYPENSURL);
              lastDataType = (String)tagAttrInfo.get(CacheConstants.COLUMN_DATA_TYPE);
              lastTagName = attrName;
              lastTagNameNs = (String)tagAttrInfo.get(CacheConstants.ATTRNAMENSURL);
              xmlDataType = lastDataType;
              xmlTypeType = lastTagType;
              xmlTypeTypeNs = lastTagTypeNs;
            }
          }
        }
      } else //Second path segment onwards
      {
        pathSegCounter++;
        // Attributes take their types from the same tables that generateColumnAlias uses to find
        // their columns.
        if (isAttribute(qualPropPath)) {
          if (pathSegCounter == 2) {
            if (isSimple(lastDataType)) {
              String attrName = qualPropPath.substring(1);
              ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeTagAttrs().get(typeName + CacheConstants.FIELD_SEP + lastTagNameNs + CacheConstants.NS_SEP + lastTagName);
              for (int i = 0; i < alTagAttrInfo.size(); i++) {
                Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
                if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
                  xmlDataType = (String)attrInfo.get(CacheConstants.COLUMN_DATA_TYPE);
                  xmlTypeType = (String)attrInfo.get(CacheConstants.ATTRTYPE);
                  xmlTypeTypeNs = (String)attrInfo.get(CacheConstants.ATTRTYPENSURL);
                }
              }
            } else {
              String attrName = qualPropPath.substring(1);
              ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP);
              for (int i = 0; i < alTagAttrInfo.size(); i++) {
                Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
                if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
                  xmlDataType = (String)attrInfo.get(CacheConstants.DB_ATTRTYPE);
                  xmlTypeType = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                  xmlTypeTypeNs = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                }
              }
            }
          } else if (isSimple(lastDataType)) {
            String attrName = qualPropPath.substring(1);
            ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(secLastTagTypeNs + CacheConstants.NS_SEP + secLastTagType + CacheConstants.FIELD_SEP + lastTagNameNs + CacheConstants.NS_SEP + lastTagName);
            for (int i = 0; i < alTagAttrInfo.size(); i++) {
              Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
              if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
                xmlDataType = (String)attrInfo.get(CacheConstants.DB_ATTRTYPE);
                xmlTypeType = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                xmlTypeTypeNs = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              }
            }
          } else {
            String attrName = qualPropPath.substring(1);
            ArrayList alTagAttrInfo = (ArrayList)getFeatureTypeComplexTagAttrs().get(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP);
            for (int i = 0; i < alTagAttrInfo.size(); i++) {
              Hashtable attrInfo = (Hashtable)alTagAttrInfo.get(i);
              if (((String)attrInfo.get(CacheConstants.ATTRNAME)).equals(attrName)) {
                xmlDataType = (String)attrInfo.get(CacheConstants.DB_ATTRTYPE);
                xmlTypeType = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                xmlTypeTypeNs = (String)attrInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              }
            }
          }
        } else {
          // For a collection, the item entry's types replace the tracked types, so later segments
          // resolve against the item type.
          if (isCollectionRef(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType)) {
            Hashtable itemInfo = (Hashtable)(getFeatureTypeComplexTags(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType).get(0));
            String xmlAttrName = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAME);
            String xmlAttrNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);

            if (xmlAttrName.equals(itemName) && xmlAttrNameNs.equals(nsURL)) {
              secLastTagPath = qualPropPath;
              secLastTagType = lastTagType;
              secLastTagTypeNs = lastTagTypeNs;
              nextColname = lastDataType;

              lastTagName = xmlAttrName;
              lastTagType = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              lastDataType = (String)itemInfo.get(CacheConstants.DB_ATTRTYPE);

              lastTagName = xmlAttrName;
              lastTagNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              xmlDataType = lastDataType;
              xmlTypeType = lastTagType;
              xmlTypeTypeNs = lastTagTypeNs;
            }
          } else {
            ArrayList alComplexTags = getFeatureTypeComplexTags(lastTagTypeNs + CacheConstants.NS_SEP + lastTagType);
            for (int i = 0; i < alComplexTags.size(); i++) {
              Hashtable itemInfo = (Hashtable)alComplexTags.get(i);
              String xmlAttrName = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAME);
              String xmlAttrNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);

              if (xmlAttrName.equals(itemName) && xmlAttrNameNs.equals(nsURL)) {
                secLastTagPath = qualPropPath;
                secLastTagType = lastTagType;
                secLastTagTypeNs = lastTagTypeNs;
                nextColname = lastDataType;
                lastTagName = xmlAttrName;
                lastTagType = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPE);
                lastTagTypeNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                lastDataType = (String)itemInfo.get(CacheConstants.DB_ATTRTYPE);
                lastTagName = xmlAttrName;
                lastTagNameNs = (String)itemInfo.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                xmlDataType = lastDataType;
                xmlTypeType = lastTagType;
                xmlTypeTypeNs = lastTagTypeNs;
              }
            }
          }
        }
      }
      isFirst = false;
    }
    logger.finest("db attr type : " + xmlDataType);
    logger.finest("xml attr type : " + xmlTypeType);

    String[] columnTypes = new String[3];
    columnTypes[0] = xmlDataType;
    columnTypes[1] = xmlTypeType;
    columnTypes[2] = xmlTypeTypeNs;
    return columnTypes;
  }

  /**
   * Returns true only when the type has complex-tag entries and the first one has ISARRAYTYPE
   * equal to "Y". A null or empty list gives false.
   */
  public boolean isCollectionRef(String typeNameWithNs) {
    String nsUrl = getNsUrlSegment(typeNameWithNs);
    String typeName = getNameSegment(typeNameWithNs);
    logger.finest("typeNameWithNs : " + typeNameWithNs);
    logger.finest("--------------------------------------");
    ArrayList alComplexTags = getFeatureTypeComplexTags(typeNameWithNs);
    if (alComplexTags == null)
      return false;
    if (alComplexTags.size() == 0)
      return false;
    else {
      Hashtable tagInfo = (Hashtable)alComplexTags.get(0);
      String isArrayType = (String)tagInfo.get(CacheConstants.ISARRAYTYPE);
      if (isArrayType != null && isArrayType.equals("Y"))
        return true;
      else
        return false;
    }
  }

  /**
   * Returns the number between the first '[' and the first ']'. For example "item[3]" gives 3. If
   * the path has no brackets, substring throws StringIndexOutOfBoundsException, and a non-numeric
   * value throws NumberFormatException.
   */
  public int getCollectionIndex(String path) {
    String sIndex = path.substring(path.indexOf('[') + 1, path.indexOf(']'));
    return new Integer(sIndex);
  }

  /**
   * Returns the first child, in document order, for which isNotWSNode holds.
   */
  Node getFirstNonWSChildNode(Node node) {
    NodeList youngers = node.getChildNodes();
    for (int i = 0; i < youngers.getLength(); i++) {
      Node child = youngers.item(i);
      if (isNotWSNode(child))
        return child;
    }
    // Null when the node has no children or none of them passes isNotWSNode.
    return null;
  }

  Node getSecondNonWSChildNode(Node node) {
    // hit starts at 1 and drops to 0 at the first non-WS child, so the next non-WS child is the
    // one returned.
    int hit = 1;
    NodeList youngers = node.getChildNodes();
    for (int i = 0; i < youngers.getLength(); i++) {
      Node child = youngers.item(i);
      if (isNotWSNode(child)) {
        if (hit == 0)
          return child;
        hit = 0;
      }
    }
    // Null when the node has fewer than two non-WS children.
    return null;
  }

  /**
   * With check set, tests the node itself and returns it or null. Otherwise looks among the first
   * two non-WS children for ogc:And, Or or Not, returning the first match or null.
   */
  Node getLogicOpNode(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    NodeList children = node.getChildNodes();
    int hit = 0;
    // In this mode the children are not consulted at all.
    if (check) {
      Node q = node;
      // Matching uses the namespace URI and local name, never the prefix, so any prefix bound to
      // OGC_URL matches. getNamespaceURI() is dereferenced directly, so every tested node must
      // carry a namespace URI.
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.AND_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.OR_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.NOT_TAG)))
        return q;
      else
        return null;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.AND_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.OR_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.NOT_TAG)))
          return child;
      }
      // The match test above runs before this bound, so either the first or the second non-WS
      // child can still be returned. The scan stops with null before a third is examined. Example:
      // children [PropertyIsEqualTo, Or] return the Or node.
      if (hit > 1)
        return null;
    }
    return null;
  }

  /**
   * With check set, tests the node itself against the eleven spatial operator names and returns it
   * or null. Otherwise returns the first matching child among the first two non-WS children.
   */
  Node getSpatialOpNode(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    NodeList children = node.getChildNodes();
    int hit = 0;
    if (check) {
      Node q = node;
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.BBOX_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.BEYOND_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.CONTAINS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.CROSSES_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.DWITHIN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.DISJOINT_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.EQUALS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.INTERSECTS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.OVERLAPS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.TOUCHES_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.WITHIN_TAG)))
        return q;
      else
        return null;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.BBOX_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.BEYOND_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.CONTAINS_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.CROSSES_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.DWITHIN_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.DISJOINT_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.EQUALS_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.INTERSECTS_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.OVERLAPS_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.TOUCHES_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.WITHIN_TAG)))
          return child;
      }
      // Same bound as in getLogicOpNode: a matching second non-WS child is still returned, and a
      // third is never examined.
      if (hit > 1)
        return null;
    }
    // Null for a node with no non-WS children or no match among the first two.
    return null;
  }

  /**
   * With check set, tests the node itself against the nine comparison operator names and returns
   * it or null. Otherwise returns the first matching child among the first two non-WS children.
   */
  Node getComparisonOpNode(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    NodeList children = node.getChildNodes();
    int hit = 0;
    if (check) {
      Node q = node;
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISBETWEEN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISEQUALTO_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLIKE_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISNULL_TAG)))
        return q;
      else
        return null;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISBETWEEN_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISEQUALTO_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLIKE_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISNULL_TAG)))
          return child;
      }
      // Same bound as in getLogicOpNode: a matching second non-WS child is still returned, and a
      // third is never examined.
      if (hit > 1)
        return null;
    }
    // Null for a node with no non-WS children or no match among the first two.
    return null;
  }

  /**
   * Returns false at the first non-WS child that is neither FeatureId nor GmlObjectId. A list
   * mixing both kinds throws WFS-1056.
   */
  boolean isFeatureIdList(Node node, ArrayList ogcPrefixList) throws WFSException {
    boolean isGmlId = false;
    boolean isFtId = false;
    getOGCAlias(ogcPrefixList);
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        if (((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.FEATUREID_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.GMLOBJECTID_TAG))) {
          // Both flags stay set once seen, so the mix is caught whatever order the two kinds
          // appear in.
          if ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.GMLOBJECTID_TAG))
            isGmlId = true;
          if ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.FEATUREID_TAG))
            isFtId = true;
          // Throws as soon as both Id kinds have been seen. A non-Id element later in the list is
          // never reached, so the exception wins over returning false.
          if (isGmlId == true && isFtId == true)
            throw new WFSException("WFS-1056", null, "All of the <_Id> elements in a <Filter> must be either " +
                "GmlObjectIds or FeatureIds", null);
        } else
          return false;
      }
    }
    // Also true when the node has no non-WS children at all.
    return true;
  }

  /**
   * With check set, only the node's own name is tested and its children are ignored. Otherwise the
   * node must have at most one non-WS child, and that child must be ogc:And, Or or Not.
   */
  boolean islogicalOps(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    int hit = 0;
    NodeList children = node.getChildNodes();
    // The node itself must carry a namespace URI here, since it is dereferenced directly.
    if (check) {
      Node q = node;
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.AND_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL)
            && (q.getLocalName()).equals(CacheConstants.OR_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.NOT_TAG)))
        return true;
      else
        return false;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (!((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.AND_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.OR_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.NOT_TAG)))
          return false;
      }
      // A second non-WS child makes the result false even when it is a logical operator. So true
      // means zero or exactly one qualifying child.
      if (hit > 1)
        return false;
    }
    // Reached with true when the node has no non-WS children.
    return true;
  }

  /**
   * With check set, only the node's own name is tested. Otherwise the node must have at most one
   * non-WS child, and it must be one of the nine comparison operators.
   */
  boolean isComparisonOps(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    int hit = 0;
    NodeList children = node.getChildNodes();
    if (check) {
      Node q = node;
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISBETWEEN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISEQUALTO_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLIKE_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISNULL_TAG)))
        return true;
      else
        return false;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (!((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISBETWEEN_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISEQUALTO_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLIKE_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISNULL_TAG)))
          return false;
      }
      // A second non-WS child makes the result false even when it is a comparison operator.
      if (hit > 1)
        return false;
    }
    // Reached with true when the node has no non-WS children.
    return true;
  }

  /**
   * With check set, only the node's own name is tested. Otherwise the node must have at most one
   * non-WS child, and it must be one of the eleven spatial operators.
   */
  boolean isSpatialOps(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    NodeList children = node.getChildNodes();
    int hit = 0;
    if (check) {
      Node q = node;
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.BBOX_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.BEYOND_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.CONTAINS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL)
            && (q.getLocalName()).equals(CacheConstants.CROSSES_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL)
            && (q.getLocalName()).equals(CacheConstants.DWITHIN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.DISJOINT_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.EQUALS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.INTERSECTS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.OVERLAPS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.TOUCHES_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.WITHIN_TAG)))
        return true;
      else
        return false;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (!((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.BBOX_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.BEYOND_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.CONTAINS_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.CROSSES_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.DWITHIN_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.DISJOINT_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.EQUALS_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.INTERSECTS_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.OVERLAPS_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.TOUCHES_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.WITHIN_TAG)))
          return false;
      }
      // A second non-WS child makes the result false even when it is a spatial operator.
      if (hit > 1)
        return false;
    }
    // Reached with true when the node has no non-WS children.
    return true;
  }

  //for updatestr
  ArrayList populateNameSpaceDefnList(ArrayList namespaces) {
    // Turns [name, value] attribute pairs into [alias, namespace URI] pairs, and also records the
    // default namespace and targetNamespace.
    ArrayList nsDefns = new ArrayList();
    boolean findWFS = false;
    boolean findGML = false;
    for (int idx = 0; idx < namespaces.size(); idx++) {
      String[] nameSpace = (String[]) namespaces.get(idx);

      // These are substring tests, so branch order decides the outcome. The plain "xmlns" branch
      // is reached only when neither constant occurs in the name. The alias is the text after the
      // first colon, or the whole name if there is no colon.
      if (nameSpace[0].indexOf(CacheConstants.XMLNS) > -1) {
        String[] nsNameAndValue = new String[2];
        nsNameAndValue[0] = 
            nameSpace[0].substring(nameSpace[0].indexOf(CacheConstants.COLON) + 
                                   1);
        nsNameAndValue[1] = nameSpace[1]; //TODO, handle lcase and trim?
        // The URL comparison is exact: case-sensitive and untrimmed.
        if (nsNameAndValue[1].equals(CacheConstants.WFS_URL)) {
          findWFS = true;      
        }
        if (nsNameAndValue[1].equals(CacheConstants.GML_URL)) {
          findGML = true;           
        }
        nsDefns.add(nsNameAndValue);
      } else if (nameSpace[0].indexOf(CacheConstants.XSI) > -1) {
        String[] nsNameAndValue = new String[2];
        nsNameAndValue[0] = 
            nameSpace[0].substring(nameSpace[0].indexOf(CacheConstants.COLON) + 
                                   1);
        nsNameAndValue[1] = nameSpace[1]; //TODO, handle lcase and trim?        
        if (nsNameAndValue[1].equals(CacheConstants.WFS_URL)) {
          findWFS = true;      
        }
        if (nsNameAndValue[1].equals(CacheConstants.GML_URL)) {
          findGML = true;           
        }        
        nsDefns.add(nsNameAndValue);
      } else if (nameSpace[0].indexOf("xmlns") > -1) {
        String[] nsNameAndValue = new String[2];
        // Stored under the alias "xmlns", which the feature type prefix check in generateUpdateStr
        // skips.
        nsNameAndValue[0] = "xmlns"; //default namespace
        nsNameAndValue[1] = nameSpace[1];
        nsDefns.add(nsNameAndValue);
      }else if (nameSpace[0].indexOf("targetNamespace") > -1) {
        String[] nsNameAndValue = new String[2];
        nsNameAndValue[0] = "targetNamespace";
        nsNameAndValue[1] = nameSpace[1];
        nsDefns.add(nsNameAndValue);
      }
      
    }
    //ensure there is a alias corresponding to WFS and GML
    if (!findWFS) {
      String[] nsNameAndValue = new String[2];
      nsNameAndValue[0] = CacheConstants.WFS_ALIAS;
      nsNameAndValue[1] = CacheConstants.WFS_URL;
      nsDefns.add(nsNameAndValue);
    }
    if (!findGML) {
      String[] nsNameAndValue = new String[2];
      nsNameAndValue[0] = CacheConstants.GML_ALIAS;
      nsNameAndValue[1] = CacheConstants.GML_URL;
      nsDefns.add(nsNameAndValue);
    }    
    return nsDefns;
  }  
  
  /**
   * Returns the alias of the first declaration bound to the OGC URL, taken as the text after the
   * first colon. Returns null if there is none.
   */
  String getOGCAlias(ArrayList namespaces) {
    for (int idx = 0; idx < namespaces.size(); idx++) {
      String[] nameSpace = (String[]) namespaces.get(idx);
      if (nameSpace[1].equals(CacheConstants.OGC_URL)) {
        return nameSpace[0].substring(nameSpace[0].indexOf(CacheConstants.COLON) + 
                                      1);
      }        
    }    
    return null;  
  }
  /**
   * Matches the name "version" exactly and case-sensitively. Returns null if it is absent.
   */
  String getWFSVersion(ArrayList namespaces) {
    for (int idx = 0; idx < namespaces.size(); idx++) {
      String[] nameSpace = (String[]) namespaces.get(idx);
      if (nameSpace[0].equals("version")) {
        return nameSpace[1];
      }        
    }
    return null;
  }

  boolean isNotWSNode(Node contextPropertyNode) {
    // Node type 8 is Node.COMMENT_NODE. Returns false for comments and for text nodes that are
    // null or whitespace only. Every other node, including non-blank text, gives true.
    if ((contextPropertyNode.getNodeName().equals("#text") && 
          (contextPropertyNode.getNodeValue() == null || 
            contextPropertyNode.getNodeValue()
                            .trim()
                            .equals("")))
       || contextPropertyNode.getNodeType() == 8)//COMMENT_NODE
      return false;
    return true;
  }
  /**
   * Always throws, so code after a call never runs. A key missing from the bundle gives a null
   * message.
   */
  void throwCacheException(String key, Exception ex) throws CacheException {
    String msg = (String) exceptionMessageBundle.get(key);
    throw new CacheException(key, msg, ex);
  }
  String getFullyQualifiedPropertyName(String propName, ArrayList nsDefns, 
                                       Hashtable extensionNSMap, 
                                       Node contextCurrentNode) {
    // An unprefixed name takes the default namespace in the node's scope, and a prefixed one takes
    // its "xmlns:" binding. The result is the URI + NS_SEP + local name. If nothing resolves,
    // propName is returned unchanged, prefix included.
    if (propName.indexOf(":") < 0) {
      String namespaceVal = 
          WFSProcessor.resolveNSValue(extensionNSMap, contextCurrentNode, 
                                      "xmlns");
      if (namespaceVal != null) {
        return namespaceVal+CacheConstants.NS_SEP+propName;
      }
    }
    else {
      String nsName = propName.substring(0, propName.indexOf(":"));
      String namespaceVal = 
          WFSProcessor.resolveNSValue(extensionNSMap, contextCurrentNode, 
                                      "xmlns:" + nsName);
      if (namespaceVal != null) {
        return namespaceVal+CacheConstants.NS_SEP+propName.substring(propName.indexOf(":")+1);
      }
    }
    return propName;    
  }
  
  public String generateUpdateStr(ArrayList namespaces, String typeName, 
                                   String propertyPath, ArrayList items, 
                                   ArrayList itemsPaths, Hashtable extensionNSMap, 
                                   Node propertyNode, Node updateNode) throws CacheException {

    StringTokenizer st = new StringTokenizer(propertyPath, "/");
    logger.finest("propertyNamePath : " + propertyPath);
    // "t" is the table alias every generated column reference starts from. Each matched segment
    // appends ".COLUMN".
    StringBuffer suffix = new StringBuffer("t");
    boolean isFirstTag = true;
    boolean isTagMatched = false;

    String prevTagType = null;
    String prevTagTypeNs = null;
    String lastTagType = null;
    String lastTagTypeNs = null;
    String lastColumnType = null;
    String lastAttrName = null;
    String lastAttrNameNs = null;
    String attrName = null;

    ArrayList nsDefns = populateNameSpaceDefnList(namespaces);
    int count = 0;
    // path segments read so far, the feature type segment included
    String currentPath = "";
    boolean first = true;
    while (st.hasMoreTokens()) {
      String tagName = st.nextToken();
      if (first) {
        currentPath = currentPath + tagName;
        first = false;
      }
      else
        currentPath = currentPath + "/" + tagName;

      String itemNamens = 
          getNsUrlSegment(getFullyQualifiedPropertyName(tagName, nsDefns, extensionNSMap, 
                                                        propertyNode));
      // A name whose prefix does not resolve comes back unqualified. Its namespace then defaults
      // to the feature type's namespace.
      if (itemNamens == null)
        itemNamens = getNsUrlSegment(typeName);
      String itemName = 
          getNameSegment(getFullyQualifiedPropertyName(tagName, nsDefns, extensionNSMap, 
                                                       propertyNode));

      // skip the leading segment naming the feature type itself
      if (isTagMatched == false) {
        String typeNameSegment = getNameSegment(typeName);
        String typeNameNs = getNsUrlSegment(typeName);
        // Compared by local name only. The namespace is checked below only when the segment has a
        // prefix and another non-default alias is bound to the type's namespace. In that case the
        // segment's prefix must resolve in the node's scope, or Cache-1001 is thrown. A path that
        // does not start with the type name is read as a property from its first segment.
        if((trimNS(tagName).equals(typeNameSegment))){
            if(tagName.indexOf(":") > -1){
              String prefix = tagName.substring(0,tagName.indexOf(":"));
              if(nsDefns!=null){
                for(int i=0;i< nsDefns.size();i++){
                  String[] defn = (String[])nsDefns.get(i);
                  if(defn[1].equals(typeNameNs) && !defn[0].equals("xmlns") && !defn[0].equals(prefix)){
                    String namespace = WFSProcessor.resolveNSValue(extensionNSMap,propertyNode,"xmlns:"+prefix);
                    if(namespace ==null)
                      throwCacheException("Cache-1001", null);
                      
                  }
                }
              }
            }
          
          // The continue skips the isFirstTag reset at the end of the loop, so the segment after
          // the feature type name is still handled as the first property segment. Once matched, a
          // later segment with the same name is read as a property.
          isTagMatched = true;
          continue;
        }
      }

      // count is 1 for the first property segment and grows by one per later segment. An attribute
      // at count 2 belongs to the top-level property; a deeper one belongs to the enclosing
      // complex type.
      if (isFirstTag) {
        logger.finest("First Path Segment: " + tagName);
        count = 1;
        // An attribute on the first segment maps to a column of the feature type itself and must
        // end the path, otherwise Cache-1001.
        if (isAttribute(tagName)) {
          attrName = tagName.substring(1);
          ArrayList attrs = 
            (ArrayList)getFeatureTypeAttrs().get(typeName);
          for (int i = 0; i < attrs.size(); i++) {

            Hashtable attrValue = (Hashtable)attrs.get(i);
            String srcAttrName = 
              (String)attrValue.get(CacheConstants.ATTRNAME);

           
            if (srcAttrName.equals(attrName)) {
              String colName = 
                (String)attrValue.get(CacheConstants.COLUMNNAME);
              suffix.append("." + colName);
              if (st.hasMoreTokens())
                throwCacheException("Cache-1001", null);
            }
       
          }

        }
        else {
          logger.finest("typeName : " + typeName);
          logger.finest("itemName : " + itemName);
          logger.finest("itemNameNs : " + itemNamens);
          ArrayList fTags =
            (ArrayList)getFeatureTypeTags().get(typeName);
          for (int i = 0; i < fTags.size(); i++) {
            Hashtable fTag = (Hashtable)fTags.get(i);
            String attrName2 = 
              (String)fTag.get(CacheConstants.ATTRNAME);
            String attrName2Ns = 
              (String)fTag.get(CacheConstants.ATTRNAMENSURL);

            logger.finest("attrName : " + attrName2);
            logger.finest("attrNameNs : " + attrName2Ns);
            if((attrName2.equals(itemName) && attrName2Ns.equals(itemNamens))){ // better to use equalIgnore case, as xml-xpath sensitive. but in database and wfs, not
              // The loop does not stop at a match, so a later matching tag overrides an earlier
              // one.
              prevTagType = lastTagType;
              prevTagTypeNs = lastTagTypeNs;
              String prevColumnType = lastColumnType;
              String prevAttrName = lastAttrName;
              String prevAttrNameNs = lastAttrNameNs;
              lastTagType = 
                  (String) fTag.get(CacheConstants.ATTRTYPE);
              lastTagTypeNs = 
                  (String) fTag.get(CacheConstants.ATTRTYPENSURL);
              lastColumnType = 
                  (String) fTag.get(CacheConstants.COLUMN_DATA_TYPE);
              lastAttrName = attrName2;
              lastAttrNameNs = 
                  (String) fTag.get(CacheConstants.ATTRNAMENSURL);
              String colName = 
                (String) fTag.get(CacheConstants.COLUMNNAME);
              suffix.append("." + colName);
              // Only column types containing ".XMLTYPE", in any case, switch to updateXML. Other
              // types keep descending through columns.
              if (lastColumnType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                CacheItem cacheItemForType = 
                  new CacheItem();
                cacheItemForType.setType(java.sql.Types.VARCHAR);
                // Built from the whole path and the segments read so far. "/text()" addresses the
                // text node of the element.
                String typeStr = 
                  getSuffix(propertyPath, currentPath);
                typeStr += "/text()";
                
                cacheItemForType.setContent(typeStr);
                items.add(cacheItemForType);
                CacheItem cacheItemForPath = new CacheItem();
                cacheItemForPath.setType(java.sql.Types.VARCHAR);
                cacheItemForPath.setContent(getPathNS(namespaces));
                itemsPaths.add(cacheItemForPath);
                if (updateNode != null) {
                  // For an XMLTYPE column with suffix "t.C1" this gives "t.C1 =  updateXML(t.C1,
                  // ?, ?, ?) ". The three placeholders line up with the XPath, new value and
                  // namespace arguments of Oracle updateXML. items has just received the XPath and
                  // itemsPaths the namespace string, so both lists grow in step.
                  suffix = 
                      new StringBuffer(suffix.toString() + " = " + 
                                       " updateXML(" + suffix + ", ?, ?, ?) ");
                }else{ // no Value node
                  // Without a Value node the new value is the SQL literal null, which leaves only
                  // two placeholders.
                  suffix = 
                      new StringBuffer(suffix.toString() + " = " + 
                                       " updateXML(" + suffix + ", ?, null, ?) ");
                }

                // Returns at once because the remaining path segments are already inside the XPath
                // string, so they are not mapped to columns.
                return suffix.toString();
              }
              logger.finest("lastTagTypeNs : " + lastTagTypeNs);
              logger.finest("lastTagType : " + lastTagType);
            }
              
          }
        }

      }
      else {
        count++;

        if (isAttribute(tagName)) {

          if (count == 2) {
            // if simple, do simple handle
            if (isSimple(lastColumnType)) {
              attrName = tagName.substring(1);
              // The key is the feature type + FIELD_SEP + the property's namespace + NS_SEP + the
              // property name.
              ArrayList attrs = 
                (ArrayList)getFeatureTypeTagAttrs()
                .get(typeName+CacheConstants.FIELD_SEP+lastAttrNameNs+CacheConstants.NS_SEP+lastAttrName);
              for (int i = 0; i < attrs.size(); i++) {

                Hashtable attrValue = (Hashtable)attrs.get(i);
                String srcAttrName = 
                  (String)attrValue.get(CacheConstants.ATTRNAME);

               
                if (srcAttrName.equals(attrName)) {
                  String colName = 
                    (String)attrValue.get(CacheConstants.COLUMNNAME);
                  
                  //change ".name" to "."+colName;
                  suffix = suffix.delete(suffix.toString().indexOf("."), suffix.length());
                  suffix.append("." + colName);
                  if (st.hasMoreTokens())
                    throwCacheException("Cache-1001", null);
                }
              }
            }
            else {
              attrName = tagName.substring(1);
              // The key is the property's type namespace + NS_SEP + type name, followed by a
              // trailing FIELD_SEP.
              ArrayList attrs = 
                (ArrayList)getFeatureTypeComplexTagAttrs()
                .get(lastTagTypeNs+CacheConstants.NS_SEP+lastTagType+CacheConstants.FIELD_SEP);
              for (int i = 0; i < attrs.size(); i++) {

                Hashtable attrValue = (Hashtable)attrs.get(i);
                String srcAttrName = 
                  (String)attrValue.get(CacheConstants.XML_TYPEATTRNAME);

                String colName = "";
                if (srcAttrName.equals(attrName)) {
                  
                  colName = 
                      (String) attrValue.get(CacheConstants.DB_ATTRNAME);
                  suffix.append("." + colName);
                  if (st.hasMoreTokens())
                    throwCacheException("Cache-1001", null);
                }
              }
            }
          }

          else {
            if (isSimple(lastColumnType)) {
              attrName = tagName.substring(1);
              // The key joins the enclosing type with the last element's qualified name. This way
              // a simple element's attributes are looked up per owning type.
              ArrayList attrs = 
                (ArrayList)getFeatureTypeComplexTagAttrs()
                .get(prevTagTypeNs+CacheConstants.NS_SEP+prevTagType+CacheConstants.FIELD_SEP+lastAttrNameNs+CacheConstants.NS_SEP+lastAttrName);
              for (int i = 0; i < attrs.size(); i++) {

                Hashtable attrValue = (Hashtable)attrs.get(i);
                String srcAttrName = 
                  (String)attrValue.get(CacheConstants.XML_TYPEATTRNAME);
               
                if (srcAttrName.equals(attrName)) {
                  String colName = 
                    (String)attrValue.get(CacheConstants.DB_ATTRNAME);
                  
                  suffix.append("." + colName);
                  if (st.hasMoreTokens())
                    throwCacheException("Cache-1001", null);
                }
              }
            }else {   //complex attribute
              attrName = tagName.substring(1);
              ArrayList attrs = 
                (ArrayList)getFeatureTypeComplexTagAttrs()
                .get(lastTagTypeNs+CacheConstants.NS_SEP+        lastTagType+CacheConstants.FIELD_SEP);
              for (int i = 0; i < attrs.size(); i++) {

                Hashtable attrValue = (Hashtable)attrs.get(i);
                String srcAttrName = 
                  (String)attrValue.get(CacheConstants.XML_TYPEATTRNAME);
               
                if (srcAttrName.equals(attrName)) {
                  String colName = 
                    (String)attrValue.get(CacheConstants.DB_ATTRNAME);
                  
                  suffix.append("." + colName);
                  if (st.hasMoreTokens())
                    throwCacheException("Cache-1001", null);
                }
              }
            }
          }

        }

        else if (isCollectionRef(lastTagTypeNs+CacheConstants.NS_SEP+lastTagType)) {
          // The suffix is wrapped as "<package>.getItem(<suffix>,<index>)", for example
          // "P.getItem(t.C1,2)". Only the first entry of the collection type's tag list is
          // compared. When its name does not match, suffix and the last-type state stay unchanged.
          int index = getCollectionIndex(tagName);
          Hashtable fTag = 
            (Hashtable)getFeatureTypeComplexTags(lastTagTypeNs+CacheConstants.NS_SEP+lastTagType).get(0);
            String attrName2 = 
              (String)fTag.get(CacheConstants.XML_TYPEATTRNAME);
            String attrName2Ns = 
              (String)fTag.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              if(attrName2.equals(itemName) && attrName2Ns.equals(itemNamens)){

              prevTagType = lastTagType;
              prevTagTypeNs = lastTagTypeNs;
              String prevColumnType = lastColumnType;
              String prevAttrName = lastAttrName;
              String prevAttrNameNs = lastAttrNameNs;
              lastTagType = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNs = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String colType = 
                (String) fTag.get(CacheConstants.DBARRTYPE);
              lastAttrName = attrName2;
              lastAttrNameNs = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRNAMENSURL);

              String colName = 
                (String) fTag.get(CacheConstants.DB_ATTRNAME);
              // The package lookup key is the array type with dots turned into underscores, so
              // "S.ARR" becomes "S_ARR". wfsCollectionTypePackageMap must hold keys in that form.
              lastColumnType = colType.replace('.', '_');

              // wrap the current column in the collection package's getItem call
              String packageStr = 
                (String) wfsCollectionTypePackageMap.get(lastColumnType);
              suffix = 
                  new StringBuffer(packageStr + ".getItem(" + suffix.toString() + "," + 
                                   index + ")");
            }
        }
        else {
          ArrayList fTags =
            getFeatureTypeComplexTags(lastTagTypeNs+CacheConstants.NS_SEP+lastTagType);
          logger.finest(lastTagTypeNs+" : "+lastTagType);
          for (int i = 0; i < fTags.size(); i++) {
            Hashtable fTag = 
              (Hashtable)fTags.get(i);
            String attrName2 = 
              (String)fTag.get(CacheConstants.XML_TYPEATTRNAME);
            String attrName2Ns = 
              (String)fTag.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              if(attrName2.equals(itemName) && attrName2Ns.equals(itemNamens)){
              prevTagType = lastTagType;
              prevTagTypeNs = lastTagTypeNs;
              String prevColumnType = lastColumnType;
              String prevAttrName = lastAttrName;
              String prevAttrNameNs = lastAttrNameNs;
              lastTagType = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNs = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              lastColumnType = 
                  (String) fTag.get(CacheConstants.DB_ATTRTYPE);
              lastAttrName = attrName2;
              lastAttrNameNs = 
                  (String) fTag.get(CacheConstants.XML_TYPEATTRNAMENSURL);

              String colName = 
                (String) fTag.get(CacheConstants.DB_ATTRNAME);
              suffix.append("." + colName);

              if (lastColumnType.toUpperCase().indexOf(".XMLTYPE") > -1) {
                CacheItem cacheItemForType = 
                  new CacheItem();
                cacheItemForType.setType(java.sql.Types.VARCHAR);
                String typeStr = 
                  getSuffix(propertyPath, currentPath);
                typeStr += "/text()";
                cacheItemForType.setContent(typeStr);
                items.add(cacheItemForType);
                CacheItem cacheItemForPath = 
                  new CacheItem();
                cacheItemForPath.setType(java.sql.Types.VARCHAR);
                cacheItemForPath.setContent(getPathNS(namespaces));
                itemsPaths.add(cacheItemForPath);
                
                if (updateNode != null) {
                  suffix = 
                      new StringBuffer(suffix.toString() + " = " + 
                                       " updateXML(" + suffix + ", ?, ?, ?) ");
                }else{ // no Value node
                  suffix = 
                      new StringBuffer(suffix.toString() + " = " + 
                                       " updateXML(" + suffix + ", ?, null, ?) ");
                }

                return suffix.toString();
              }


            }

              
          }
          
        }
      }
      isFirstTag = false;
    }
    return suffix.toString();
  }

  void processInsert(XMLElement transactionReq, Connection conn, String getURI, 
                     String postURI) throws CacheException {
    try {
      WFSRequest r = new WFSRequest();
      WFSResult result = new WFSResult();
      result.setResult(null);
      r.setGetBaseURI(getURI);
      r.setPostBaseURI(postURI);
      // processInput reads the request with this manager, then processDB applies it over conn.
      // Insert, update and delete run the same steps, and any WFSException becomes Cache-1003 with
      // the cause kept.
      WFSProcessor.processInput(transactionReq, this, conn, 
                                r, result);

      WFSProcessor.processDB(r, conn, result);
    } catch (WFSException e) {
      throwCacheException("Cache-1003", e);
    }

  }

  void processUpdate(XMLElement transactionReq, Connection conn, String getURI, 
                     String postURI) throws CacheException {
    try {
      WFSRequest r = new WFSRequest();
      WFSResult result = new WFSResult();
      result.setResult(null);
      r.setGetBaseURI(getURI);
      r.setPostBaseURI(postURI);
      WFSProcessor.processInput(transactionReq, this, conn, 
                                r, result);
      WFSProcessor.processDB(r, conn, result);
    } catch (WFSException e) {
      throwCacheException("Cache-1003", e);
    }

  }

  void processDelete(XMLElement transactionReq, Connection conn, String getURI, 
                     String postURI) throws CacheException {
    try {
      WFSRequest r = new WFSRequest();
      WFSResult result = new WFSResult();
      result.setResult(null);
      r.setGetBaseURI(getURI);
      r.setPostBaseURI(postURI);
      WFSProcessor.processInput(transactionReq, this, conn, 
                                r, result);
      WFSProcessor.processDB(r, conn, result);
    } catch (WFSException e) {
      throwCacheException("Cache-1003", e);
    }

  }
  
  public ArrayList getViewTables(String fTypeName) {
    // fTypeName must be present in featureTypeTable. An unknown name leaves infoTable null, and
    // the next get throws NullPointerException.
    Hashtable infoTable = (Hashtable)featureTypeTable.get(fTypeName);
    return (ArrayList)infoTable.get(CacheConstants.MTABLEVIEWVALS);
  }  
  
  public ArrayList getViewTableKeys(String fTypeName, String viewName) {
    Hashtable infoTable = (Hashtable)featureTypeTable.get(fTypeName);
    ArrayList mTableViewVals = 
      (ArrayList)infoTable.get(CacheConstants.MTABLEVIEWVALS);
    ArrayList mTableViewPKeys = 
      (ArrayList)infoTable.get(CacheConstants.MTABLEVIEWPKEYVAL);
    // The name list and the key list are parallel: the key entry at i belongs to name i. Returns
    // null when the name is absent.
    for (int i = 0; i < mTableViewVals.size(); i++) {
      String tableview = (String)mTableViewVals.get(i);
      if (tableview.equals(viewName)) {
        return (ArrayList)mTableViewPKeys.get(i);
      }
    }
    return null;
  }
  public ArrayList getTableKeys(String fTypeName, String tableName) {
    Hashtable infoTable = (Hashtable)featureTypeTable.get(fTypeName);
    ArrayList mTableViewVals = 
      (ArrayList)infoTable.get(CacheConstants.MTABLEVIEWVALS);
    ArrayList mTablePKeys = 
      (ArrayList)infoTable.get(CacheConstants.MTABLEPKEYVAL);
    // Same search as getViewTableKeys, but the result comes from the table key list.
    for (int i = 0; i < mTableViewVals.size(); i++) {
      String table = (String)mTableViewVals.get(i);
      if (table.equals(tableName)) {
        return (ArrayList)mTablePKeys.get(i);
      }
    }
    return null;
  }
  
  public boolean isMTableViewFeatureType(String fTypeName) {
    Hashtable infoTable = (Hashtable)featureTypeTable.get(fTypeName);
    String isMTableViewFTStr = 
      (String)infoTable.get(CacheConstants.MTABLEVIEW);
    // Only the exact string "Y" counts. A missing value or any other value gives false.
    if (isMTableViewFTStr != null && isMTableViewFTStr.equals("Y"))
      return true;
    else
      return false;
  }
  
  boolean isPropertyNode(Node node){
    if(node == null)
      return false;
    // Nodes created without namespace support have no namespace URI or local name, so they never
    // match.
    if(node.getNamespaceURI() == null)
      return false;
    if(node.getLocalName() == null)
      return false;
    logger.finest("*******************"+node.getLocalName());
    if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.PROPERTYNAME_TAG))
      return true;
    return false;
  }
  
  boolean isLiteralNode(Node node){
    if(node == null)
      return false;
    if(node.getNamespaceURI() == null)
      return false;
    if(node.getLocalName() == null)
      return false;
    if(node.getNamespaceURI().equals(CacheConstants.OGC_URL) && node.getLocalName().equals(CacheConstants.LITERAL_TAG))
      return true;
    return false;    
  }

 // Hashtable to keep (typename, other info) pairs


  //-------------------------filters begin here-----------------------------//

  // -------------------------------- XML filter stuff begins here----------------

  // -------------------------------Property type inference stuff begins here----------------

  // Infer the node type
  int findType(Node n, ArrayList xpathParts, Hashtable nsTable, String typeName, boolean isDocQuery, ArrayList indexColArr) throws CacheException {
    String localName = trimNS(n.getNodeName());
    Node child = null; int count = 0; int nodeType = CacheConstants.ET_STRING;
    if (localName.equals(CacheConstants.PROPERTYISBETWEEN_TAG)) {
      NodeList nl = n.getChildNodes(); Node expr = null; Node lbExpr = null; Node ubExpr = null;
      for (int i = 0; i < nl.getLength(); i++) {
        child = nl.item(i);
        if (isNotWSNode(child)) {
          // The first non-whitespace child is the tested expression. The second and third are
          // boundary elements, and the operand is their first non-whitespace child. Children after
          // the third are ignored, and a missing one stays null.
          if (++count == 1) {
            expr = child;
          } else {
            if (count == 2) {
              lbExpr = getFirstNonWSChildNode(child);
            }
            if (count == 3) {
              ubExpr = getFirstNonWSChildNode(child);
            }
          }
        }
      }
      // Any arithmetic operand forces a numeric comparison, overriding both property and literal
      // types.
      if ((isArithmeticNode(expr)) || (isArithmeticNode(lbExpr)) || (isArithmeticNode(ubExpr))) {
        return CacheConstants.ET_NUMBER;
      } else {
        if (isPropertyNode(expr)) {
          nodeType = getPropertyNodeExprType(expr, xpathParts, nsTable, typeName, isDocQuery, indexColArr);
        }
        // A property result is kept only when it is above ET_STRING. Otherwise it is reset to
        // ET_STRING before the next operand is checked, so the first typed property among
        // expression, lower and upper bound decides the type.
        if (nodeType > CacheConstants.ET_STRING) {
          return nodeType;
        } else {
          nodeType = CacheConstants.ET_STRING;
        }
        if (isPropertyNode(lbExpr)) {
          nodeType = getPropertyNodeExprType(lbExpr, xpathParts, nsTable, typeName, isDocQuery, indexColArr);
        }
        if (nodeType > CacheConstants.ET_STRING) {
          return nodeType;
        } else {
          nodeType = CacheConstants.ET_STRING;
        }
        if (isPropertyNode(ubExpr)) {
          nodeType = getPropertyNodeExprType(ubExpr, xpathParts, nsTable, typeName, isDocQuery, indexColArr);
        }
        if (nodeType > CacheConstants.ET_STRING) {
          return nodeType;
        } else {
          nodeType = CacheConstants.ET_STRING;
        }

        // Literal patterns are reached only when no operand is a typed property. An expression
        // that is a property with literal bounds matches none of them and ends as ET_STRING.
        if (isLiteralNode(expr) && isLiteralNode(lbExpr) &&
            isLiteralNode(ubExpr)) {
          return CacheConstants.ET_ALLLITERAL;
        } else {
          if (isLiteralNode(expr) && isLiteralNode(lbExpr)) {
            return CacheConstants.ET_LBLITERAL;
          } else {
            if (isLiteralNode(expr) && isLiteralNode(ubExpr)) {
              return CacheConstants.ET_UBLITERAL;
            }
          }
        }
      }
    } else {
      if ((localName.equals(CacheConstants.PROPERTYISEQUALTO_TAG))
          || (localName.equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
          || (localName.equals(CacheConstants.PROPERTYISGREATERTHAN_TAG))
          || (localName.equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
          || (localName.equals(CacheConstants.PROPERTYISLESSTHAN_TAG))
          || (localName.equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))) {
        // Only the first two non-whitespace children are operands; a missing one stays null.
        NodeList nl = n.getChildNodes(); Node lbExpr = null; Node ubExpr = null;
        for (int i = 0; i < nl.getLength(); i++) {
          child = nl.item(i);
          if (isNotWSNode(child)) {
            if (++count == 1) {
              lbExpr = child;
            } else {
              if (count == 2) {
                ubExpr = child;
              }
            }
          }
        }
        if ((isArithmeticNode(lbExpr)) || (isArithmeticNode(ubExpr))) {
          return CacheConstants.ET_NUMBER;
        } else {
          if (isPropertyNode(lbExpr)) {
            nodeType = getPropertyNodeExprType(lbExpr, xpathParts, nsTable, typeName, isDocQuery, indexColArr);
          }
          if (nodeType > CacheConstants.ET_STRING) {
            return nodeType;
          } else {
            nodeType = CacheConstants.ET_STRING;
          }
          if (isPropertyNode(ubExpr)) {
            nodeType = getPropertyNodeExprType(ubExpr, xpathParts, nsTable, typeName, isDocQuery, indexColArr);
          }
          if (nodeType > CacheConstants.ET_STRING) {
            return nodeType;
          } else {
            nodeType = CacheConstants.ET_STRING;
          }
          if (isLiteralNode(lbExpr) && isLiteralNode(ubExpr)) {
            return CacheConstants.ET_ALLLITERAL;
          }
        }
      }
    }
    // Reached with ET_STRING for untyped operands, and for any element that is not one of the
    // comparison tags.
    return nodeType;
  }


  // Given cacheinfobean, find various column lists after cache has been updated
  public ArrayList getFeatureTypeNumInfo(String typeName, ArrayList colInfo) {
    // featureTypeTable maps a type name to a Hashtable keyed by CacheConstants names. The type
    // must be registered, since a missing entry makes the chained get throw NullPointerException.
    ArrayList result = copyList((ArrayList)((Hashtable)featureTypeTable.get(typeName)).get(CacheConstants.NUMCOLS));
    // colInfo holds parallel lists: names at 0 and String[] types at 1, where only the first
    // element of each array is tested. The result may be null when nothing is stored and no column
    // matches.
    if (colInfo != null) {
      ArrayList colNames = (ArrayList)colInfo.get(0);
      ArrayList colTypes = (ArrayList)colInfo.get(1);
      if (colNames != null) {
        for (int i = 0; i < colNames.size(); i++) {
          if (isTypeNumber(((String[])colTypes.get(i))[0])) {
            if (result == null) {
              result = new ArrayList();
            }
            result.add((String)colNames.get(i));
          }
        }
      }
    }
    return result;
  }

  public ArrayList getFeatureTypeTsTzInfo(String typeName, ArrayList colInfo) {
    // Same rules as getFeatureTypeNumInfo, applied to timestamp-with-time-zone columns.
    ArrayList result = copyList((ArrayList)((Hashtable)featureTypeTable.get(typeName)).get(CacheConstants.TSTZCOLS));
    if (colInfo != null) {
      ArrayList colNames = (ArrayList)colInfo.get(0);
      ArrayList colTypes = (ArrayList)colInfo.get(1);
      if (colNames != null) {
        for (int i = 0; i < colNames.size(); i++) {
          if (isTypeTsTz(((String[])colTypes.get(i))[0])) {
            if (result == null) {
              result = new ArrayList();
            }
            result.add((String)colNames.get(i));
          }
        }
      }
    }
    return result;
  }

  public ArrayList getFeatureTypeDateInfo(String typeName, ArrayList colInfo) {
    // Same rules as getFeatureTypeNumInfo, applied to date columns.
    ArrayList result = copyList((ArrayList)((Hashtable)featureTypeTable.get(typeName)).get(CacheConstants.DATECOLS));
    if (colInfo != null) {
      ArrayList colNames = (ArrayList)colInfo.get(0);
      ArrayList colTypes = (ArrayList)colInfo.get(1);
      if (colNames != null) {
        for (int i = 0; i < colNames.size(); i++) {
          if (isTypeDate(((String[])colTypes.get(i))[0])) {
            if (result == null) {
              result = new ArrayList();
            }
            result.add((String)colNames.get(i));
          }
        }
      }
    }
    return result;
  }


  public ArrayList getFeatureTypeIndexInfo(String typeName) {
    // Logs every registered type name at finest level before the lookup. The returned list may be
    // null.
    for (Enumeration e = featureTypeTable.keys() ; e.hasMoreElements() ;) {
      logger.finest("TypeName: " + (String)e.nextElement());
    }
    return (ArrayList)((Hashtable)featureTypeTable.get(typeName)).get(CacheConstants.INDEXCOLS);
  }


  public ArrayList getFeatureTypeIndexTypeInfo(String typeName) {
    return (ArrayList)((Hashtable)featureTypeTable.get(typeName)).get(CacheConstants.INDEXCOLTYPES);
  }


  public boolean getFeatureTypeIsIndexCreated(String typeName) {
    logger.finest("getFeatureTypeIsIndexCreated(...)");
    logger.finest("typeName: " + typeName);
    // Unlike the other getters, an unregistered type name yields false rather than an exception.
    Hashtable ftht = (Hashtable)featureTypeTable.get(typeName);
    if (ftht == null) {
      logger.finest("ftht is null");
      logger.finest("featureTypeTable size is " + featureTypeTable.size());
    } else
      logger.finest("featureTypeTable size is " + featureTypeTable.size());

    boolean isIndexCreated = false;
    // The flag is a string compared case-insensitively, so "y" and "Y" both count. Any other
    // value, or no value, means no index.
    if (ftht != null && ftht.get(CacheConstants.IDXCREATED) != null && ((String)ftht.get(CacheConstants.IDXCREATED)).toUpperCase().equals("Y")) {
      isIndexCreated = true;
    }
    return isIndexCreated;
  }


  int getPropertyNodeExprType(Node n, ArrayList nsDefns, Hashtable cacheInfoBean, String typeName, boolean isDocQuery, ArrayList indexColArr) throws CacheException {
    String propName = getFirstNonWSChildNode(n).getNodeValue();
    // A relative path is made absolute, so road/name and /road/name resolve alike.
    if (propName != null && propName.indexOf("/") != 0) {
      propName = "/" + propName;
    }
    int retVal = CacheConstants.ET_UNKNOWN;
    ArrayList colNames = (ArrayList)indexColArr.get(0);
    ArrayList colTypes = (ArrayList)indexColArr.get(1);
    String expandedProp = expandNSPath(propName, nsDefns, this, cacheInfoBean, n);

    // an index column type is used first; unrecognized column types fall through to the feature type lists
    if (isDocQuery && isIn(colNames, expandedProp)) {
      // Index column types apply only to doc queries. isIn and getIndexColArrIndex expand the same
      // path, so the position found is the one isIn matched.
      int arrIndex = getIndexColArrIndex(propName, nsDefns, this, cacheInfoBean, n, typeName, indexColArr);
      String colType = ((String[])colTypes.get(arrIndex))[0];
      if (isTypeNumber(colType)) {
        return CacheConstants.ET_NUMBER;
      } else {
        if (isTypeDate(colType)) {
          return CacheConstants.ET_DATE;
        } else {
          if (isTypeTs(colType)) {
            return CacheConstants.ET_TS;
          } else {
            if (isTypeTsTz(colType)) {
              return CacheConstants.ET_TS_TZ;
            } else {
              if (isTypeChar(colType) || isTypeVarChar(colType)) {
                return CacheConstants.ET_STRING;
              }
            }
          }
        }
      }
    }
    // The first list containing the path wins, so a path listed under several types gets the
    // earliest type in this order.
    if (isIn(getFeatureTypeNumInfo(typeName, indexColArr), expandedProp)) {
      retVal = CacheConstants.ET_NUMBER;
    } else {
      if (isIn(getFeatureTypeGYearInfo(typeName), expandedProp)) {
        retVal = CacheConstants.ET_GYEAR;
      } else {
        if (isIn(getFeatureTypeGMonthInfo(typeName), expandedProp)) {
          retVal = CacheConstants.ET_GMONTH;
        } else {
          if (isIn(getFeatureTypeGDayInfo(typeName), expandedProp)) {
            retVal = CacheConstants.ET_GDAY;
          } else {
            if (isIn(getFeatureTypeGYearMonthInfo(typeName), expandedProp)) {
              retVal = CacheConstants.ET_GYEARMONTH;
            } else {
              if (isIn(getFeatureTypeGMonthDayInfo(typeName), expandedProp)) {
                retVal = CacheConstants.ET_GMONTHDAY;
              } else {
                if (isIn(getFeatureTypeTimeInfo(typeName), expandedProp)) {
                  retVal = CacheConstants.ET_TIME;
                } else {
                  if (isIn(getFeatureTypeTsInfo(typeName, indexColArr), expandedProp)) {
                    retVal = CacheConstants.ET_TS;
                  } else {
                    if (isIn(getFeatureTypeTsTzInfo(typeName, indexColArr), expandedProp)) {
                      retVal = CacheConstants.ET_TS_TZ;
                    } else {
                      if (isIn(getFeatureTypeDateInfo(typeName, indexColArr), expandedProp)) {
                        retVal = CacheConstants.ET_DATE;
                      } else {
                        retVal = CacheConstants.ET_UNKNOWN;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return retVal;
  }


  /**
   * Returns the position of the expanded path among the index column names. A path not present
   * raises Cache-1008.
   */
  int getIndexColArrIndex(String propName, ArrayList nsDefns, CacheManager cacheInfoManager, Hashtable cacheInfoBean, Node n, String typeName, ArrayList indexColArr) throws CacheException {
    ArrayList colNames = (ArrayList)indexColArr.get(0);
    String expandedProp = expandNSPath(propName, nsDefns, cacheInfoManager, cacheInfoBean, n);
    for (int i = 0; i < colNames.size(); i++) if (((String)colNames.get(i)).equals(expandedProp)) {return i;}
    throwCacheException("Cache-1008", null);
    return -1;
  }


  String generateDocExprNode(Node n, int propType, ArrayList ns_defns,  String tName, ArrayList paramList, boolean doDocSQL, Hashtable cacheInfoBean, boolean isCreated, ArrayList indexColArr) throws CacheException {

    ArrayList nsList=populateNameSpaceDefnList(ns_defns);
    if (isArithmeticNode(n)) {
      getOGCAlias(ns_defns);
      if ((n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && (n.getLocalName().equals(CacheConstants.ADD_TAG))) {
        NodeList nl = n.getChildNodes(); Node lOp = null; Node rOp = null; Node child = null; int count = 0;
        for (int i = 0; i < nl.getLength(); i++) {
          child = nl.item(i);
          if (isNotWSNode(child)) {
            if (++count == 1) {
              lOp = child;
            } else if (count == 2) {
              rOp = child;
            }
          }
        }
        // Each operator is parenthesized, so the filter's nesting keeps its grouping in SQL.
        // Operand order is preserved, which matters for - and /.
        return " ( " + generateDocExprNode(lOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " + " + generateDocExprNode(rOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " ) ";
      } else if ((n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && (n.getLocalName().equals(CacheConstants.SUB_TAG))) {
        NodeList nl = n.getChildNodes(); Node lOp = null; Node rOp = null; Node child = null; int count = 0;
        for (int i = 0; i < nl.getLength(); i++) {
          child = nl.item(i);
          if (isNotWSNode(child)) {
            if (++count == 1) {
              lOp = child;
            } else if (count == 2) {
              rOp = child;
            }
          }
        }
        return " ( " + generateDocExprNode(lOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " - " + generateDocExprNode(rOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " ) ";
      } else if ((n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && (n.getLocalName().equals(CacheConstants.DIV_TAG))) {
        NodeList nl = n.getChildNodes(); Node lOp = null; Node rOp = null; Node child = null; int count = 0;
        for (int i = 0; i < nl.getLength(); i++) {
          child = nl.item(i);
          if (isNotWSNode(child)) {
            if (++count == 1) {
              lOp = child;
            } else if (count == 2) {
              rOp = child;
            }
          }
        }
        return " ( " + generateDocExprNode(lOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " / " + generateDocExprNode(rOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " ) ";
      } else if ((n.getNamespaceURI().equals(CacheConstants.OGC_URL)) && (n.getLocalName().equals(CacheConstants.MUL_TAG))) {
        NodeList nl = n.getChildNodes(); Node lOp = null; Node rOp = null; Node child = null; int count = 0;
        for (int i = 0; i < nl.getLength(); i++) {
          child = nl.item(i);
          if (isNotWSNode(child)) {
            if (++count == 1) {
              lOp = child;
            } else if (count == 2) {
              rOp = child;
            }
          }
        }
        return " ( " + generateDocExprNode(lOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " * " + generateDocExprNode(rOp, propType, ns_defns, tName, paramList, doDocSQL, cacheInfoBean, isCreated, indexColArr) + " ) ";
      }
    } else if (isPropertyNode(n)) {

      String propName = getFirstNonWSChildNode(n).getNodeValue();
      if (propName != null) {
        propName = propName.trim();
        if (propName.indexOf("/") != 0) {
          propName = "/" + propName;
        }
      }

      // attribute paths are queried as they are, element paths through text()
      String xPath = propName;
      // For example, /road/@id is used as is, while /road/name becomes /road/name/text().
      if (!isAttributeAliasedPath(propName)) {
        xPath = propName + "/" + "text()";
      }
      if (xPath != null) {
        // The path sits inside a single-quoted SQL literal, so quotes are doubled. For example,
        // /road/name's becomes /road/name's/text() and then /road/name''s/text().
        xPath = xPath.replace("'", "''");
      }

      ArrayList colNames = (ArrayList)indexColArr.get(0);
      ArrayList colTypes = (ArrayList)indexColArr.get(1);
      String expandedProp = expandNSPath(propName, nsList, this, cacheInfoBean, n);
      // stored in an index column?
      if (doDocSQL && isIn(colNames, expandedProp)) {
        int arrIndex = getIndexColArrIndex(propName, nsList, this, cacheInfoBean, n, tName, indexColArr);
        // For example, index position 2 yields v.indexcol2. Numbering is zero-based and follows
        // the order of indexColArr.
        return "v.indexcol" + arrIndex;
      } else if (isIn(getFeatureTypeNumInfo(tName, indexColArr), expandedProp)) {
        // processNSExtract must close both the quoted path and the extractValue call. This branch
        // adds only the closing parenthesis of the outer conversion, so every branch below relies
        // on that suffix.
        return "to_number(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ") ";

      } else if (isIn(getFeatureTypeGYearInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_GYEAR_FORMAT + ")";
      } else if (isIn(getFeatureTypeGMonthInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_GMONTH_FORMAT + ")";

      } else if (isIn(getFeatureTypeGDayInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_GDAY_FORMAT + ")";
      } else if (isIn(getFeatureTypeGYearMonthInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_GYEARMONTH_FORMAT + ")";
      } else if (isIn(getFeatureTypeGMonthDayInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_GMONTHDAY_FORMAT + ")";
      } else if (isIn(getFeatureTypeTimeInfo(tName), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_TIME_FORMAT + ")";
      } else if (isIn(getFeatureTypeTsInfo(tName, indexColArr), expandedProp)) {
        return "to_timestamp(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_TS_FORMAT + ")";
      } else if (isIn(getFeatureTypeTsTzInfo(tName, indexColArr), expandedProp)) {
        return "to_timestamp_tz(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_TS_TZ_FORMAT + ")";
      } else if (isIn(getFeatureTypeDateInfo(tName, indexColArr), expandedProp)) {
        return "to_date(extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n) + ", " +
            CacheConstants.ET_DATE_FORMAT + ")";
      } else {
        return " extractValue(t.datacol, '" + xPath + processNSExtract(ns_defns, tName, cacheInfoBean, n);

      }
    } else if (isLiteralNode(n)) {
      // The literal text is trimmed and always bound as VARCHAR. Conversion to the property's type
      // happens in SQL, through the function wrapped around the placeholder.
      String value = getFirstNonWSChildNode(n).getNodeValue().trim();
      CacheItem dataValue = new CacheItem();
      dataValue.setContent(value);
      dataValue.setType(Types.VARCHAR);
      // Each literal adds one VARCHAR parameter. Java concatenates left to right, so the left
      // operand's parameters are added before the right operand's, matching the order of the ?
      // placeholders in the returned text.
      paramList.add(dataValue);

      if (propType == CacheConstants.ET_NUMBER) {
        return " to_number(?) ";
      } else {
        if (propType == CacheConstants.ET_DATE) {
          return " to_date(?, " + CacheConstants.ET_DATE_FORMAT + ") ";
        } else {
          if (propType == CacheConstants.ET_TS) {
            return " to_timestamp(?, " + CacheConstants.ET_TS_FORMAT + ") ";
          } else {
            if (propType == CacheConstants.ET_TS_TZ) {
              return " to_timestamp_tz(?, " + CacheConstants.ET_TS_TZ_FORMAT + ") ";
            } else {
              if (propType == CacheConstants.ET_TIME) {
                return " to_timestamp_tz(?, " + CacheConstants.ET_TIME_FORMAT + ") ";
              } else {
                if (propType == CacheConstants.ET_GDAY) {
                  return " to_timestamp_tz(?, " + CacheConstants.ET_GDAY_FORMAT + ") ";
                } else {
                  if (propType == CacheConstants.ET_GMONTH) {
                    return " to_timestamp_tz(?, " + CacheConstants.ET_GMONTH_FORMAT + ") ";
                  } else {
                    if (propType == CacheConstants.ET_GYEAR) {
                      return " to_timestamp_tz(?, " + CacheConstants.ET_GYEAR_FORMAT + ") ";
                    } else {
                      if (propType == CacheConstants.ET_GMONTHDAY) {
                        return " to_timestamp_tz(?, " + CacheConstants.ET_GMONTHDAY_FORMAT + ") ";
                      } else {
                        if (propType == CacheConstants.ET_GYEARMONTH) {
                          return " to_timestamp_tz(?, " + CacheConstants.ET_GYEARMONTH_FORMAT + ") ";
                        } else {
                          return " ? ";
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    } else {
      throwCacheException("Cache-1009", null);
    }
    // Reached when an arithmetic element has an unrecognized name, which yields empty text.
    return "";
  }

  ArrayList getAliasedColList(Hashtable nsTable, ArrayList colList) {
    ArrayList result = new ArrayList();
    if (colList != null) {
      for (int i = 0; i < colList.size(); i++) {
        // The first token is skipped, and every later token is rewritten with its namespace alias,
        // with '/' only between rewritten tokens. For example, a token whose URL maps to gml and
        // whose name is @id becomes @gml:id.
        StringTokenizer propTokens = new StringTokenizer((String)colList.get(i), CacheConstants.SPATIALPATHELEMSEP);
        boolean firstToken = true; String tmpResult = "";
        while (propTokens.hasMoreElements()) {
          if (firstToken) {
            firstToken = false;
          } else {
            String propTok = (String)propTokens.nextElement();
            String ns_url = getNsUrlSegment(propTok);
            String ns_name = getNameSegment(propTok);
            // A token with no namespace, or with WFSConstants.NULL, keeps its bare name.
            if ((ns_url != null) && !ns_url.equals(WFSConstants.NULL)) {
              String ns_alias = (String)nsTable.get(ns_url);
              // Attribute names keep their '@' ahead of the namespace alias
              if (ns_name.indexOf("@") == 0) {
                tmpResult += "@" + ns_alias + ":" + ns_name.substring(1);
              } else {
                tmpResult += ns_alias + ":" + ns_name;
              }
              if (propTokens.hasMoreElements()) {
                tmpResult += "/";
              }
            } else {
              tmpResult += ns_name; if (propTokens.hasMoreElements()) { tmpResult += "/";}
            }
          }
        }
        result.add(tmpResult);
      }
    } else {
      // A null list gives null, while an empty list gives an empty result.
      return null;
    }
    return result;
  }

  // ----------- XPath alias related methods begin here --------------------

  boolean isAttributeExtendedPath(String entityXPath) {
    StringTokenizer pathTokens = new StringTokenizer(entityXPath, CacheConstants.SPATIALPATHELEMSEP);
    while (pathTokens.hasMoreElements()) {
      String currToken = (String)pathTokens.nextElement();
      // Only the last path element is tested. If it contains a namespace separator, the part after
      // the first separator must start with '@'.
      if (!pathTokens.hasMoreElements()) {
        if (currToken.indexOf(CacheConstants.NS_SEP) < 0) {
          if (currToken.indexOf("@") == 0) {
            return true;
          }
        } else {
          if ((currToken.substring(currToken.indexOf(CacheConstants.NS_SEP) + 1)).indexOf("@") == 0) {
            return true;
          }
        }
      }
    }
    return false;
  }

  boolean isAttributeAliasedPath(String entityXPath) {
    // For example, /road/@id gives true and /road/name gives false. An empty path has no tokens
    // and gives false.
    StringTokenizer tokens = new StringTokenizer(entityXPath, "/");
    while (tokens.hasMoreElements()) {
      String currToken = (String)tokens.nextElement();
      if (!tokens.hasMoreElements()) {
        if (currToken.indexOf("@") == 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true when any key differs from WFSConstants.NULL. An empty table gives false.
   */
  boolean isNotNullNSHt(Hashtable nsht){
    boolean rc = false;
    for (Enumeration e = nsht.keys(); e.hasMoreElements() ;) {
      String nsuri = (String)e.nextElement();

      if (!nsuri.equals(WFSConstants.NULL))
        rc = true;
    }

    return rc;
  }  


  /*
   * This routine generates an XMLTable clause for a particular
   * table/identifying element, including the XML namespace clause
   * when the column paths use namespaces.
   *
   */
  public String generateXMLTableClause(String identifyingElem, ArrayList colInfoAL)
  {
    // Maps each namespace URI to a generated prefix, "xtns0", "xtns1", and so on, in the order
    // URIs are first met across all column paths. A URI used by several paths shares one prefix.
    Hashtable namespaceHt = new Hashtable();
    int nsi = 0;
    // colInfoAL holds the column paths at index 0 and a parallel list of String[] {type, length}
    // at index 1. Entry i of one list describes the same column as entry i of the other.
    ArrayList pathAL = (ArrayList)colInfoAL.get(0);
    ArrayList typeAL = (ArrayList)colInfoAL.get(1);

    if (pathAL != null) {
      for (int i = 0; i < pathAL.size(); i++) {
        String colPath = (String)pathAL.get(i);

        StringTokenizer pathTokens = new StringTokenizer(colPath,
                    CacheConstants.SPATIALPATHELEMSEP);

        for ( ; pathTokens.hasMoreElements(); ) {

          String token = (String)pathTokens.nextElement();
          String nsUrlStr = getNsUrlSegment(token);
          getNameSegment(token);

          // A null or WFSConstants.NULL segment marks an element without a namespace and gets no
          // prefix. Already-seen URIs keep their first prefix.
          if ( (nsUrlStr != null) && !nsUrlStr.equals(WFSConstants.NULL) &&
                namespaceHt.get(nsUrlStr) == null ) {

              namespaceHt.put(nsUrlStr,"xtns" + (nsi++));
          }
        }
      }
    }
    // does not include identifyingElem
    ArrayList AliasedColAL = getAliasedColList(namespaceHt,pathAL);

    // Example result: XMLTable(  XMLNamespaces ('u' as "xtns0" ), 'xtns0:Elem' PASSING t.datacol
    // COLUMNS indexcol0 varchar2(30) PATH 'xtns0:a/text()').
    StringBuffer result = new StringBuffer("XMLTable( ");
    
    if (namespaceHt.size() > 0) {
        if (isNotNullNSHt(namespaceHt)) {        
            // if the document has namespaces then add the namespace clause 
            result.append(" XMLNamespaces (");
            
            for (Enumeration e = namespaceHt.keys(); e.hasMoreElements() ;) {
                String nsuri = (String)e.nextElement();
                String xtns = (String)namespaceHt.get(nsuri);
                if ( !nsuri.equals(WFSConstants.NULL) ) {
                    result.append("'"+nsuri+"'" + " as " + "\"" + xtns + "\" ");
                    if (e.hasMoreElements())
                        result.append(",");
                }
        
            }
            result.append("), ");
        }
    }

    // getNsUrlSegment must return non-null here, because equals is called on the result. The loop
    // above tolerates null. The prefix is looked up only among the namespaces collected from the
    // column paths.
    String nsUrlStr = getNsUrlSegment(identifyingElem);
    String nameStr = getNameSegment(identifyingElem);
    
    if (!nsUrlStr.equals(WFSConstants.NULL)) {
        String prefixStr = (String)namespaceHt.get(nsUrlStr);
        
        result.append("'"+prefixStr+":"+nameStr+"' PASSING t.datacol COLUMNS ");
    } else {
        result.append("'"+nameStr+"' PASSING t.datacol COLUMNS ");        
    }
     
    // Columns are named indexcol0, indexcol1, and so on, by position. A comma goes between columns
    // only, never after the last one.
    for (int i = 0; i < AliasedColAL.size(); i++) {
        String pathStr = (String)AliasedColAL.get(i);
        // Paths are made relative to the identifying element, so the leading root step is dropped.
        pathStr = removeRoot(pathStr);
        // now create a part of the table clause
        
        // retrieve the type information for this column 
        String xmlTableColTypeStr = ((String[])typeAL.get(i))[0];      
        String xmlTableColLenStr = ((String[])typeAL.get(i))[1];
        

        // Type tests compare whole normalized type names, so "TIMESTAMP" and "TIMESTAMP WITH TIME
        // ZONE" never both match.
        if (isTypeVarChar(xmlTableColTypeStr)) {            
            
            result.append("indexcol"+i +" varchar2(" + xmlTableColLenStr + ") PATH ");

            // Attribute paths select the attribute value directly. Element paths need /text() to
            // yield the element's text.
            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if (isTypeChar(xmlTableColTypeStr) ) {

            result.append("indexcol"+i +" char(" + xmlTableColLenStr + ") PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }
        } else if (isTypeTs(xmlTableColTypeStr) ) {      
            
            // Timestamp columns always use precision 6, and the length entry is ignored.
            result.append("indexcol"+i +" timestamp(6) PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if (isTypeTsTz(xmlTableColTypeStr)) {      
            
            result.append("indexcol"+i +"  timestamp with time zone PATH ");
            
            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if ( isTypeDate(xmlTableColTypeStr) ) {
            
            result.append("indexcol"+i + " DATE PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

            
        } else {  // any other type, e.g. number or one of its variants such as integer
            
            // Other types are copied through as written. The length is added only when it is
            // present and non-empty, so "NUMBER" with length "10" becomes NUMBER(10).
            if ( (xmlTableColLenStr != null) && !xmlTableColLenStr.equals("") ) {
            result.append("indexcol"+i + " "+ xmlTableColTypeStr + 
                    "(" + xmlTableColLenStr + ")" + "  PATH ");
            } else {
                result.append("indexcol"+i + " "+ xmlTableColTypeStr + "  PATH ");
            }
                
            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }           

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }
        }
    }       

    result.append(")");    
    return result.toString();
  }
  
  /**
   * Same clause as generateXMLTableClause. The leading " , " lets it follow another table in a
   * FROM list, and the trailing " v " gives the XMLTable the alias v.
   */
  public String generateXMLTableClauseEMBSQL(String identifyingElem, ArrayList colInfoAL)
  {
    Hashtable namespaceHt = new Hashtable();
    int nsi = 0;
    ArrayList pathAL = (ArrayList)colInfoAL.get(0);
    ArrayList typeAL = (ArrayList)colInfoAL.get(1);
    
    if (pathAL != null) {
      for (int i = 0; i < pathAL.size(); i++) {
        String colPath = (String)pathAL.get(i);

        StringTokenizer pathTokens = new StringTokenizer(colPath,
                    CacheConstants.SPATIALPATHELEMSEP);

        for ( ; pathTokens.hasMoreElements(); ) {

          String token = (String)pathTokens.nextElement();
          String nsUrlStr = getNsUrlSegment(token);
          getNameSegment(token);

          if ( (nsUrlStr != null) && !nsUrlStr.equals(WFSConstants.NULL) &&
                namespaceHt.get(nsUrlStr) == null ) {

              namespaceHt.put(nsUrlStr,"xtns" + (nsi++));
          }
        }
      }
    }
    // does not include identifyingElem
    ArrayList AliasedColAL = getAliasedColList(namespaceHt,pathAL);

    StringBuffer result = new StringBuffer(" , XMLTable( ");

    if (namespaceHt.size() > 0) {
        if (isNotNullNSHt(namespaceHt)) {
            // if the document has namespaces then add the namespace clause
            result.append(" XMLNamespaces (");

            for (Enumeration e = namespaceHt.keys(); e.hasMoreElements() ;) {
                String nsuri = (String)e.nextElement();
                String xtns = (String)namespaceHt.get(nsuri);
                if ( !nsuri.equals(WFSConstants.NULL) ) {
                    result.append("'"+nsuri+"'" + " as " + "\"" + xtns + "\" ");
                    if (e.hasMoreElements())
                        result.append(",");
                }

            }
            result.append("), ");
        }
    }

    String nsUrlStr = getNsUrlSegment(identifyingElem);
    String nameStr = getNameSegment(identifyingElem);

    if (!nsUrlStr.equals(WFSConstants.NULL)) {
        String prefixStr = (String)namespaceHt.get(nsUrlStr);

        result.append("'"+prefixStr+":"+nameStr+"' PASSING t.datacol COLUMNS ");
    } else {
        result.append("'"+nameStr+"' PASSING t.datacol COLUMNS ");
    }

    for (int i = 0; i < AliasedColAL.size(); i++) {
        String pathStr = (String)AliasedColAL.get(i);
        pathStr = removeRoot(pathStr);
        // now create a part of the table clause

        // retrieve the type information for this column
        String xmlTableColTypeStr = ((String[])typeAL.get(i))[0];
        String xmlTableColLenStr = ((String[])typeAL.get(i))[1];

        if (isTypeVarChar(xmlTableColTypeStr)) {
            result.append("indexcol"+i +" varchar2(" + xmlTableColLenStr + ") PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if (isTypeChar(xmlTableColTypeStr) ) {

            result.append("indexcol"+i +" char(" + xmlTableColLenStr + ") PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }
        } else if (isTypeTs(xmlTableColTypeStr) ) {

            result.append("indexcol"+i +" timestamp(6) PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if (isTypeTsTz(xmlTableColTypeStr)) {

            result.append("indexcol"+i +"  timestamp with time zone PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }

        } else if ( isTypeDate(xmlTableColTypeStr) ) {

            result.append("indexcol"+i + " DATE PATH ");

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }
        } else {  // any other type, e.g. number or one of its variants such as integer

            if ( (xmlTableColLenStr != null) && !xmlTableColLenStr.equals("") ) {
            result.append("indexcol"+i + " "+ xmlTableColTypeStr +
                    "(" + xmlTableColLenStr + ")" + "  PATH ");
            } else {
                result.append("indexcol"+i + " "+ xmlTableColTypeStr + "  PATH ");
            }

            if (isAttributeAliasedPath(pathStr)) {
                result.append("'" + pathStr + "'");
            } else {
                result.append("'" + pathStr + "/text()'");
            }

            if (i < AliasedColAL.size() - 1) {
                result.append(",");
            }
        }
    }

    // close the clause and add the table alias
    result.append(") v ");
    return result.toString();
  }

  /**
   * Drops one leading "/" and then everything up to and including the next "/". For example,
   * "/a/b/c" gives "b/c" and "a/b" gives "b". "a" is returned unchanged, because indexOf returns
   * -1 and substring(0) keeps the whole string.
   */
  String removeRoot(String origStr) {
    String origPlusStr = origStr;
    if (origStr == null) {
      return null;
    }
    
    if (origStr.indexOf("/") == 0) {
      origPlusStr = origStr.substring(1);
    }

    return origPlusStr.substring(origPlusStr.indexOf("/") +
      1);
}

  /**
   * Turns a comparison into SQL and appends the bind values to bindItemsAL in the same order as
   * their "?" placeholders.
   */
  String processComparisonExpr(String comparisonOp, Node nodePascal, Node firstChildPascal, Node secondChildPascal,
                               ArrayList bindItemsAL, boolean refOnLHS,
                               ArrayList aliasedColNamesAL, ArrayList xmlTypeColNamesAL,
                               Hashtable aliasedColNamesHt, String indexStr, boolean allowJSONPath, ArrayList jsonDocColArray) throws CacheException {
    String result = "";
    int exprType = findType(nodePascal, xmlTypeColNamesAL, aliasedColNamesHt, indexStr,allowJSONPath, jsonDocColArray);
          
    // When both sides are literals, both values are bound rather than placed in the SQL text.
    if (exprType == CacheConstants.ET_ALLLITERAL) {
      
      String fstLitStr = "";
      String sndLitStr = "";

      Node sndLiteral =   getFirstNonWSChildNode(secondChildPascal);
           
      sndLitStr = sndLiteral.getNodeValue().trim();
      
      Node fstLiteral =   getFirstNonWSChildNode(firstChildPascal);
           
      fstLitStr = fstLiteral.getNodeValue().trim();

      // One-element arrays serve as out parameters that receive the parsed NUMBER from isNUMBER.
      NUMBER [] num2   = new NUMBER[1]; num2[0] = null;
      NUMBER [] num1  = new NUMBER[1]; num1[0] = null;
      
      // Both literals are bound as NUMERIC only when both parse as numbers. If one does not, both
      // are bound as VARCHAR. For example, "5" and "x" are both bound as strings.
      if ( isNUMBER(fstLitStr, num1) && isNUMBER(sndLitStr,num2)) {
          CacheItem ci;

          ci = new CacheItem();
          ci.setContent(num1[0]);
          ci.setType(Types.NUMERIC);
          bindItemsAL.add(ci);
            
          ci = new CacheItem();
          ci.setContent(num2[0]);
          ci.setType(Types.NUMERIC);
          bindItemsAL.add(ci);
          result = "( ? > ? )";            
       
      } else {
          CacheItem ci;
          
          ci = new CacheItem();
          ci.setContent(fstLitStr);
          ci.setType( Types.VARCHAR);
          bindItemsAL.add(ci);
            
          ci = new CacheItem();
          ci.setContent(sndLitStr);
          ci.setType( Types.VARCHAR);
          bindItemsAL.add(ci);
          
          result = "( ? > ? )"; 
          
      }
      
      return result;
    } else if ((exprType == CacheConstants.ET_NUMBER) ||
               (exprType == CacheConstants.ET_DATE) ||
               (exprType == CacheConstants.ET_TS) ||
               (exprType == CacheConstants.ET_TS_TZ) ||
               (exprType == CacheConstants.ET_GDAY) ||
               (exprType == CacheConstants.ET_GMONTH) ||
               (exprType == CacheConstants.ET_GYEAR) ||
               (exprType == CacheConstants.ET_GYEARMONTH) ||
               (exprType == CacheConstants.ET_GMONTHDAY) ||
                (exprType == CacheConstants.ET_STRING) ||
               (exprType == CacheConstants.ET_TIME) || 
               (exprType == CacheConstants.ET_UNKNOWN)){
      
      // The left side is generated first, so its bind items come before the right side's, matching
      // the placeholder order in the SQL.
      result = " ( " +
          generateDocExprNode(firstChildPascal, exprType, aliasedColNamesAL,
                              indexStr, bindItemsAL, refOnLHS,
                              aliasedColNamesHt, allowJSONPath, jsonDocColArray) + comparisonOp +
          generateDocExprNode(secondChildPascal, exprType, aliasedColNamesAL,
                              indexStr, bindItemsAL, refOnLHS,
                              aliasedColNamesHt, allowJSONPath, jsonDocColArray) + " ) ";
    } else {
      throwCacheException("Cache-1010", null);
      return ""; // dummy to keep compiler happy
    }
    return result;
  }
    
  /**
   * Shallow copy: the elements are shared with the input list. A null input gives null.
   */
  public ArrayList copyList(ArrayList inal) {
    if (inal == null) {
      return null;
    }
    ArrayList outal = new ArrayList();

    for (int i = 0; i < inal.size(); i++) {
      outal.add(inal.get(i));
    }

    return outal;
    
  }

  // this removes redundant whitespace from a string
  public String adjustWS(String arg) {
      // Collapses runs of whitespace into single spaces and drops leading and trailing whitespace.
      // For example, "  timestamp   with  time zone " becomes "timestamp with time zone". An
      // all-whitespace input gives "".
      if (arg == null)
          return null;
      String result = "";
      StringTokenizer st = new StringTokenizer(arg);
      boolean firstTime = true;
          
      while (st.hasMoreTokens()) {
          if (!firstTime) 
              result += " " +st.nextToken();
          else {
              result = st.nextToken();
              firstTime=false;
          }}
      return result;           
  }
  
  
  // take the whitespace tokenized string
  public boolean isTypeNumber(String arg) {
      // The argument must not be null, since adjustWS returns null for null and toUpperCase would
      // then fail. Matching ignores case, and whitespace is normalized first, so "double
      // precision" matches.
      arg = adjustWS(arg);
      if (arg.toUpperCase().equals("NUMBER") ||
          arg.toUpperCase().equals("NUMERIC") ||
          arg.toUpperCase().equals("FLOAT") ||
          arg.toUpperCase().equals("DOUBLE PRECISION") ||
          arg.toUpperCase().equals("INTEGER") ||
          arg.toUpperCase().equals("INT") ||
          arg.toUpperCase().equals("DECIMAL") ||
          arg.toUpperCase().equals("DEC") ||
          arg.toUpperCase().equals("REAL")  ||
          arg.toUpperCase().equals("SMALLINT")        
           )
          return true;
       else 
          return false;           
  }

  public boolean isTypeTsTz(String arg) {
      arg = adjustWS(arg);
      if (arg.toUpperCase().equals("TIMESTAMP WITH TIME ZONE")) {
          return true;
      }
      else 
          return false;           
  }

  public boolean isTypeTs(String arg) {
      arg = adjustWS(arg);
      
      if (arg.toUpperCase().equals("TIMESTAMP")) {
          return true;
      }
      else 
          return false;           
  }

  public boolean isTypeDate(String arg) {
      arg = adjustWS(arg);
      
      if (arg.toUpperCase().equals("DATE")) {
          return true;
      }
      else 
          return false;           
  }
  
  public boolean isTypeChar(String arg) {
      arg = adjustWS(arg);
      
      if (arg.toUpperCase().equals("CHAR")) {
          return true;
      }
      else 
          return false;           
  }
  
  public boolean isTypeVarChar(String arg) {
      arg = adjustWS(arg);
      if (arg.toUpperCase().equals("VARCHAR2")) {
          return true;
      }
      else 
          return false;           
  }

  /**
   * ftName must be a key of featureTypeTable. An unknown name fails on temp.get.
   */
  public ArrayList getFeatureTypeFormattedKeyCols(String ftName){
      Hashtable temp = (Hashtable)featureTypeTable.get(ftName);
      ArrayList tempReturn = (ArrayList)temp.get(CacheConstants.FTPKFORMATEDCOLS);
      return tempReturn;
  }
  
  /**
   * Returns null for doc-based or unknown feature types, or when no keys were stored. Only the
   * first key list is used.
   */
  public ArrayList getSingleTableViewFeatureTypeFormattedKeyCols(String ftName){
      ArrayList keyCols = null;
      
    if (!isDocBasedFeatureType(ftName)) {
            Hashtable temp  = (Hashtable)featureTypeTable.get(ftName);
            
            if ( temp != null) {   
                ArrayList keyColsList = (ArrayList)temp.get(CacheConstants.VIEW_TABLE_FORMATTED_KEYS);
                // note there is supposed to be only one instance of key cols here
                if ((keyColsList != null) && (keyColsList.size() > 0)) {
                    keyCols = (ArrayList)keyColsList.get(0);                
                }      
            }        
    }
      
      return keyCols;
  }
  
  public ArrayList getSingleTableViewFeatureTypePKCols(String ftName){
      ArrayList pkCols = null;
      
      if (!isDocBasedFeatureType(ftName)) {
          Hashtable temp  = (Hashtable)featureTypeTable.get(ftName);
          
          if ( temp != null) { 
              ArrayList keyColsList = (ArrayList)temp.get(CacheConstants.MTABLEPKEYVAL);
              // note there is supposed to be only one instance of key cols here
              if ((keyColsList != null) && (keyColsList.size() > 0)) {
                  pkCols = (ArrayList)keyColsList.get(0);                
              }      
          }        
      }
      return pkCols;
  }
  
  /**
   * MTABLEVIEWVALS and VIEW_TABLE_FORMATTED_KEYS are parallel lists. The position of viewValue in
   * the first list selects its key list in the second. Returns null when viewValue is not found.
   * ftName must be registered.
   */
  public ArrayList getViewTableFormattedKeyCols(String ftName, String viewValue){
      Hashtable temp = (Hashtable)featureTypeTable.get(ftName);
      ArrayList origAL = (ArrayList)temp.get(CacheConstants.MTABLEVIEWVALS);
      ArrayList tempReturn = (ArrayList)temp.get(CacheConstants.VIEW_TABLE_FORMATTED_KEYS);
      if (tempReturn != null) {
        for (int i = 0; i < origAL.size(); i++) {
              if (((String)origAL.get(i)).equals(viewValue))
                return (ArrayList)tempReturn.get(i);
          }
      }
      return null;
  }

  public ArrayList getAllColNames(String ftName) {
      Hashtable temp = (Hashtable)featureTypeTable.get(ftName);
      ArrayList tempReturn = (ArrayList)temp.get(CacheConstants.ALL_COL_NAMES);
      return tempReturn;
  }

  /**
   * Stores the column names of each non-doc-based feature type's table or view under
   * ALL_COL_NAMES, replacing any earlier list. An SQLException stops the loop, and later feature
   * types are left unloaded.
   */
  public void loadAllColNames(Connection conn) throws SQLException {
      
      Enumeration ftti = this.featureTypeTable.keys();
      
      String oTabName = null;
      String fTypeName = null;
      String dbCommandStr = null;
      
      while (ftti.hasMoreElements()) {
          fTypeName = (String)ftti.nextElement();
          if (!isDocBasedFeatureType(fTypeName)) {

              // get the object (table/view) name for this feature type id
              oTabName = (String) featureTypeTableMap.get(fTypeName);
              logger.finest("oTabName:" + oTabName + " ; " 
                + "fTypeName:" + fTypeName);
                              
              // The name is concatenated into the SQL text, so it goes through Util.checkSQLName,
              // with its length limit, first.
              oTabName = Util.checkSQLName(oTabName,CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);            
              // Only the result set metadata is needed, so at most one row is fetched.
              dbCommandStr = " select *  "+ " from " +  
                        oTabName + " where rownum = 1";
              logger.finest(dbCommandStr);
              
              OraclePreparedStatement stmt = null;
              OracleResultSet rset = null;
              
              
              try{
                  
                  stmt = (OraclePreparedStatement)
                      conn.prepareStatement(dbCommandStr);
                  
                  logger.finest("DB Command : "+ dbCommandStr);
                  
                  rset = (OracleResultSet)stmt.executeQuery();
                  ResultSetMetaData rsetmd = rset.getMetaData();
                  ArrayList colNames = new ArrayList();   
                  Hashtable featureMapEntry = 
                      (Hashtable)featureTypeTable.get(fTypeName);                  

                  // JDBC column indexes start at 1 and run through getColumnCount inclusive.
                  for (int i = 1; i <= rsetmd.getColumnCount(); i++) {
                      colNames.add(rsetmd.getColumnName(i));
                  }
                  featureMapEntry.put(CacheConstants.ALL_COL_NAMES,colNames);
              }finally{
                  // The result set is closed before its statement. The cached prepared statements
                  // for this SQL text are then cleared, even when the query failed.
                  if (rset != null)
                      rset.close();
                  if (stmt != null)
                      stmt.close();
                  WFSUtil.clearPreparedCallableStatementsfromWLS(conn, dbCommandStr, true);
              } } }  }

  /** loadSDOMetadata
    * This method loads SDO metadata information
    * 
    * @param conn Connection
    * @param featureTypeList List
    * @throws SQLException
    * */
  public  void loadSDOMetadata(Connection conn, ArrayList featureTypeList) throws SQLException
  {
    OraclePreparedStatement stmt = null;
    OracleResultSet rs = null;
    String owner = null;
    String tablename = null;
    String colname = null;
    int srid = 0;
    int i = 0;
    boolean loadAllMD = false;
    ArrayList tempList = null;

    // A null or empty list means metadata is loaded for every feature type.
    if (featureTypeList == null || featureTypeList.size() == 0)
      loadAllMD = true;

    String sqlStmt = null;
    try
    {
        sqlStmt =
            " select owner, table_name, column_name, srid from all_sdo_geom_metadata ";
        
        stmt = (OraclePreparedStatement)conn.prepareStatement(sqlStmt);
        rs = (OracleResultSet)stmt.executeQuery();
        while ( rs.next() )
        {
          owner = rs.getString(1);
          tablename = rs.getString(2);
          colname = rs.getString(3);
          srid = rs.getInt(4);
          tempList = getFeatureTypes(owner+"."+tablename);
          for (i=0; i<tempList.size(); i++)
          {
            String eltName = (String)tempList.get(i);
            if (isDocBasedFeatureType(eltName) && (loadAllMD ||
                isInArrayList(eltName, featureTypeList)))
            {
              // eltName came from the keys of featureTypeTable, so its per-type table exists.
              Hashtable ftTable = (Hashtable) featureTypeTable.get(eltName);
              ArrayList spatialColsSrid =
                (ArrayList) ftTable.get(CacheConstants.SPATIALCOLSRIDLIST);
              if (spatialColsSrid == null)
              {
                spatialColsSrid = new ArrayList();
              ftTable.put(CacheConstants.SPATIALCOLSRIDLIST, spatialColsSrid);
              }
              int colIndex = getColumnIndex(colname);
              if( colIndex  < spatialColsSrid.size())
              {
                  spatialColsSrid.set(colIndex, new Integer(srid));
              }
              else
              {
                  // Each list is indexed by column number, and missing positions are padded with
                  // null. For example, size 1 and colIndex 3 adds nulls at 1 and 2, then the srid
                  // at 3.
                  for(int x = spatialColsSrid.size(); x < colIndex ; x++)
                  {
                          spatialColsSrid.add(null);                   
                  }
                  spatialColsSrid.add(new Integer(srid));   
              }
            }
          } // for
          
          int ftId[] = new int[1];
          int colIndex[] = new int[1];
          // The out-parameters are logged before the call, so this always shows 0 for both.
          logger.finest("isArrEntry("+owner
          		+","+tablename
          		+","+colname
          		+","+ftId[0]
          		+","+colIndex[0] +")");
          if(isArrEntry(owner, tablename, colname, ftId, colIndex))
          {              
              int arrColIndex = colIndex[0];
              logger.finest("isArrEntry");
              // The feature type is looked up by the id parsed from the table name, so
              // fIdFtNameMap must hold that id.
              String fTypeName = (String) fIdFtNameMap.get(new Integer(ftId[0]));
              logger.finest("ftId[0]"+ ftId[0]);
              logger.finest("fTypeName "+ fTypeName);
              if((loadAllMD ||
                  isInArrayList(fTypeName, featureTypeList)))
                {
                  logger.finest("srId "+ srid);
                  logger.finest("colIndex "+ arrColIndex);
                  Hashtable ftTable = (Hashtable)
                    featureTypeTable.get(fTypeName);
                  ArrayList spColListSrid =
                    (ArrayList)ftTable.get(CacheConstants.SPATIALARRCOLSRIDLIST);
                  if (spColListSrid == null)
                    {
                      spColListSrid = new ArrayList();
                      ftTable.put(CacheConstants.SPATIALARRCOLSRIDLIST,spColListSrid);
                    }
                                if(arrColIndex < spColListSrid.size())
                                {
                                    spColListSrid.set(arrColIndex, new Integer(srid));
                                }
                                else
                                {
                                    // Same null padding as the spatial column list, so each srid
                                    // lands at its collection index.
                                    for(int x = spColListSrid.size(); x < arrColIndex; x++)
                                    {
                                        spColListSrid.add(null);
                                    }
                                    spColListSrid.add(new Integer(srid));
                                }
                }
          }
          else
          {
              logger.finest("isArrEntry is FALSE");
          }

        } // while   
    }
    finally
    {
        if (rs != null)
              rs.close();
        if (stmt != null)
            stmt.close();
        // Removes the statement from the WLS statement cache.
        WFSUtil.clearPreparedCallableStatementsfromWLS( conn, sqlStmt, true );
    }
  }
  
    
    /**
     * Returns true only for a COLLECTION_ITEM column of a WFS_FT_..._CL...$ table. ftId and
     * colIndex are out-parameters of length at least one. Any parse failure in the try block
     * returns false instead of throwing.
     */
    public boolean isArrEntry(String owner, String tableName, String colName, int[] ftId, int[] colIndex)
    {        
        if(! colName.equals("COLLECTION_ITEM"))
        {            
            return false;
        }        
        try
        {
            if(tableName.indexOf("WFS_FT_") != 0)
            {                
                return false;
            }
            
            
            // indexOf finds the first '$', so this passes only when the one '$' in the name is its
            // last character.
            if(tableName.indexOf("$") != tableName.length() -1)
            {                
                return false;
            }
            
            //To crop out the word "WFS_FT_"
            String rem = tableName.substring(7);

            if(rem.indexOf("_CL")== -1)
            {                
                return false;
            }            
            int index = rem.indexOf("_CL");
            logger.finest(rem.substring(0, index));            
            // Table names of the form WFS_FT_<id>_CL<n>$ are parsed here. For example,
            // "WFS_FT_12_CL3$" leaves rem "12_CL3$", so ftId[0] is 12 and colIndex[0] is 2.
            ftId[0] = Integer.parseInt(rem.substring(0, index));
            index = rem.indexOf("_CL")+3;
            logger.finest(rem);
            logger.finest(rem.substring(0,rem.length()));
            logger.finest(rem.substring(index,rem.length()-1));            
            // The collection number in the table name is 1-based, so subtracting one makes it a
            // 0-based list index. On a false return, ftId[0] may already have been written.
            colIndex[0] = Integer.parseInt(rem.substring(index,rem.length()-1))-1;
        }
        catch(NumberFormatException e)
        {            
            return false;
        }
        catch(Exception e)
        {            
            return false;
        }
        return true;
    }
    /** getFeatureTypes 
     * Returns the feature types whose table matches the given
     * owner.table name (case-insensitive).
     * 
     * @param view String
     * @return ArrayList */

    public ArrayList getFeatureTypes( String view )
    {
        ArrayList al = new ArrayList();
        Enumeration keys = (Enumeration) featureTypeTable.keys();
        while( keys.hasMoreElements() )
        {
            String key = (String)keys.nextElement();
            // Every key of featureTypeTable needs an entry here, or this throws
            // NullPointerException.
            if( ((String)featureTypeTableMap.get(key)).toUpperCase().equals(view.toUpperCase()) )
            {
                al.add(key);
            }
        }
        return al;
    
    }

    /** getColumnIndex 
    * Return the int value at the end of the SPATIALCOL string
    * @param tempStr
    * @return int 
    */
   public int getColumnIndex(String tempStr )
   {
    int ind = 0;
    // For example, "SPATIALCOL2" gives 2. A non-numeric suffix throws NumberFormatException, and a
    // name shorter than the prefix throws StringIndexOutOfBoundsException.
    ind = new Integer(tempStr.substring("SPATIALCOL".length())).intValue();
    return ind;
  }

  public String getFormattedKeyCols(String nameFeatureType)
  {
      ArrayList al = getFeatureTypeFormattedKeyCols(nameFeatureType);
      String reqStr = "";

      // The key columns are joined with SQL concatenation. For example, ["A","B"] gives "A || ';'
      // || B", and an empty list gives "".
      for( int i = 0; i < al.size();i++ )
      {
        if( i == 0 )
          reqStr = (String)al.get(i);
        else
          reqStr = reqStr + " || ';' || " + (String)al.get(i);
      }
       return reqStr;
  }

  public boolean isFormattedFTPKCols(String nameFeatureType)
  {
    if( isDocBasedFeatureType(nameFeatureType) )
      return false;
    else if( getFeatureTypeFormattedKeyCols(nameFeatureType) != null
        && getFeatureTypeFormattedKeyCols(nameFeatureType).size() > 0 )
      return true;
    else
      return false;
  }

  public boolean isSingleTableView(String name)
  {         
    if( isDocBasedFeatureType(name) )
      return false;

    if( isMTableViewFeatureType(name))
      return false;

    Hashtable ftTable = (Hashtable) featureTypeTable.get(name);
    if(ftTable == null || ftTable.get(CacheConstants.MTABLEVIEWVALS) == null)
      return false;
    ArrayList dummyAL =
    (ArrayList) ftTable.get(CacheConstants.MTABLEVIEWVALS);
      if (dummyAL == null)
        return false;
    // This is a single-table view only when exactly one table is listed.
    if(dummyAL.size() == 1)
      return true;
      else
          return false;
    }

  public String getSingleTableViewFeatureTableName(String name)
  {
    if( isDocBasedFeatureType(name) )
    {
      return null;
    }

    if( isMTableViewFeatureType(name) )
      return null;


    Hashtable ftTable = (Hashtable)featureTypeTable.get(name);
    if(ftTable == null)
      return null;

     if(ftTable.get(CacheConstants.MTABLEVIEWVALS) == null)
       return null;
    ArrayList dummyAL =
    (ArrayList) ftTable.get(CacheConstants.MTABLEVIEWVALS);
      if (dummyAL == null)
        return null;
    if(dummyAL.size() == 1)
      return (String)dummyAL.get(0);
    else
      return null;
  }


   public ArrayList getFormattedViewTablekeys(String nameFeatureType, String tbName)
   {
    Hashtable tbTable = (Hashtable) featureTypeTable.get(nameFeatureType);
    ArrayList formattedKeysAL = (ArrayList) tbTable.get(CacheConstants.VIEW_TABLE_FORMATTED_KEYS);
    ArrayList tableList = (ArrayList) tbTable.get(CacheConstants.MTABLEVIEWVALS);

    ArrayList result = null;

    // formattedKeysAL is parallel to tableList by index. The last matching table wins, and the
    // result is null when no table matches.
    for( int i = 0; i < tableList.size(); i++)
    {
      String existingTable = (String) tableList.get(i);
      if( existingTable.equals(tbName) )
        result = (ArrayList) formattedKeysAL.get(i);
    }

    return result;
  }

  public ArrayList getGenericSpatialCollPathList( String ftName)
  {
      Hashtable ftTable = (Hashtable)featureTypeTable.get(ftName);
      return (ArrayList)ftTable.get(CacheConstants.GENERICSPATIALCOLLPATH);
  }
  
  public ArrayList getNormalizedSpatialCollPathList( String ftName)
  {
      Hashtable ftTable = (Hashtable)featureTypeTable.get(ftName);
      return (ArrayList)ftTable.get(CacheConstants.NORMALSPATIALCOLLPATH);
  }

      String generateSpatialCollectionColumnAlias( String path, WSSpatialCollectionInfo collInfo,
                                               String fci )    
    {
        Enumeration fcienum = collInfo.getCollIndexList().keys(); 
        while( fcienum.hasMoreElements() )
        {
            String val = (String)fcienum.nextElement();
            if( val.equals(fci ))
            {
                // The alias follows the join alias t_<typeId>_cl<fci> used in generateCondFCI. An
                // empty string is returned when fci is not a collection index of collInfo.
                return "t_"+collInfo.getTypeId()+"_cl"+fci+".collection_item";
            }
        }
        return "";
    }
   
    String generateCollectionCondition(   String path, WSSpatialCollectionInfo collInfo,
                                          ArrayList CacheItems, Connection con, Node parentNode, Node distanceNode, String spTag, 
                                          ArrayList wfsFilterGeomTextArrayList, 
                                          Hashtable wfsFilterGeomTextHashTable, boolean bParseWKTWithOracleFn,
                                          Hashtable<String,String> fciJoined, 
                                          Hashtable<String,String> pathJoined )    
            throws CacheException
    {
        StringBuffer res = new StringBuffer(" ");
        // One enumeration drives both the SQL text and the CacheItems bind list, so the '?'
        // placeholders and their values stay in the same order.
        Enumeration fcienum = collInfo.getCollIndexList().keys(); 
        boolean first = true;
        while( fcienum.hasMoreElements() )
        {
            String fci = (String)fcienum.nextElement();
            if( !first )
                res.append(" OR ");
            else
            {
                first = false;
                res.append(" ( ");
            }
            
            logger.finest("Before generateCondFCI : ");
            logger.finest("fci: " + fci);
            logger.finest("res: " +res.toString());
                  
            generateCondFCI( path, collInfo, fci, res, CacheItems, con, parentNode, 
                             distanceNode, spTag,
                             wfsFilterGeomTextArrayList, 
                             wfsFilterGeomTextHashTable,
                             bParseWKTWithOracleFn, fciJoined, pathJoined );
            logger.finest("After generateCondFCI : ");
            logger.finest("fci: " + fci);
            logger.finest("res: " +res.toString());
            
        }
        res.append(" ) ");
        return res.toString();
    }
        
    /**
     * Appends the condition for one collection index to res, and adds one CacheItem for each '?'
     * in the order the placeholders appear.
     */
    void generateCondFCI( String path,
                            WSSpatialCollectionInfo collInfo,
                            String fci, StringBuffer res, ArrayList CacheItems,
                            Connection con, Node parentNode,
                            Node distanceNode, String spTag, ArrayList wfsFilterGeomTextArrayList, 
                            Hashtable wfsFilterGeomTextHashTable, boolean bParseWKTWithOracleFn, 
                            Hashtable<String,String> fciJoined,
                            Hashtable<String,String> pathJoined   )
            throws CacheException
    {
        // fciJoined and pathJoined are shared across calls, so each PKCOL join and each path
        // condition is written only once per query.
        if( fciJoined.get(fci) == null )
        {    
            fciJoined.put( fci, "1" );
            res.append(" t.PKCOL = t_"+collInfo.getTypeId()+"_cl"+fci+".PKCOL AND "); 
        }
        logger.finest("res1: " +res.toString());
        if( pathJoined.get(path) == null )
        {
            res.append(" ( ");
            logger.finest("res2: " +res.toString());
            pathJoined.put(path,"1");
            Hashtable exactMatchPathTable = collInfo.getExactMatchPathMap();
            Hashtable likeMatchPathTable = collInfo.getLikeMatchPathMap();
            
            boolean bExCond = false;
            if( exactMatchPathTable.get(path+":"+fci) != null )
            {
                bExCond = true;
                res.append("t_"+collInfo.getTypeId()+"_cl"+fci
                    +".collection_path = ? "); 
                CacheItem tempCacheItem = new CacheItem();
                // The stored collection path is matched with ">*[1]" appended to the feature path.
                tempCacheItem.setContent( path+">*[1]");
                tempCacheItem.setType(Types.VARCHAR);
                CacheItems.add(tempCacheItem);
            }
            if( likeMatchPathTable.get( path+":"+fci ) != null )
            {
                if( bExCond )
                    res.append(" OR ");
                
                ArrayList likePathList = (ArrayList)likeMatchPathTable.get(path+":"+fci);
                for( int i = 0; i< likePathList.size(); i++ )
                {
                    String tempLike = (String)likePathList.get(i);
                    // OR separates the LIKE terms, and none follows the last one.
                    if( i == likePathList.size() -1 )
                        res.append("t_"+collInfo.getTypeId()+"_cl"+fci
                                +".collection_path like ?  "); 
                    else
                        res.append("t_"+collInfo.getTypeId()+"_cl"+fci
                                +".collection_path like ?  OR "); 
                    CacheItem tempCacheItem = new CacheItem();
                    tempCacheItem.setContent( tempLike+">*[1]");
                    tempCacheItem.setType(Types.VARCHAR);
                    CacheItems.add(tempCacheItem);
                }
            }
            // The path condition is closed and chained to the spatial predicate that follows.
            res.append(" ) AND ");
        }
        logger.finest("res3"+ res.toString() );
        String columnName = generateSpatialCollectionColumnAlias( path, collInfo,
                                   fci );
        if( spTag.equals(CacheConstants.BBOX_TAG) ||
            spTag.equals(CacheConstants.EQUALS_TAG) || 
            spTag.equals(CacheConstants.CONTAINS_TAG) || 
            spTag.equals(CacheConstants.CROSSES_TAG) || 
            spTag.equals(CacheConstants.DISJOINT_TAG) || 
            spTag.equals(CacheConstants.INTERSECTS_TAG) ||
            spTag.equals(CacheConstants.OVERLAPS_TAG) || 
            spTag.equals(CacheConstants.TOUCHES_TAG) || 
            spTag.equals(CacheConstants.WITHIN_TAG) )
        {            
            JGeometry geom = generateGeometry( con, parentNode, 
                                                  wfsFilterGeomTextArrayList,  
                                                  wfsFilterGeomTextHashTable,
                                                  bParseWKTWithOracleFn  );
           
            // The geometry bind is added before the mask so that it matches the "(column, ?, ?)"
            // placeholder order.
            CacheItem tempCacheItem12 = new CacheItem();
            tempCacheItem12.setContent(geom);
            tempCacheItem12.setType(CacheConstants.SPATIAL_TYPE);
            CacheItems.add(tempCacheItem12);
            String mask = null;
            // Disjoint is written as the negation of the operator returned for its tag.
            if( spTag.equals(CacheConstants.DISJOINT_TAG))
                res.append( "  NOT ( " + getSpatialDBOp(spTag)+
                                "("+columnName+", ?) = 'TRUE' )" +
                                                " ");
            else
            {
                // Only Contains and Within take a mask, and they get a three-argument call. The
                // other operators use two arguments.
                if( spTag.equals(CacheConstants.CONTAINS_TAG) )
                {
                    mask = "mask=contains+covers+equal";
                    
                }
                else if( spTag.equals(CacheConstants.WITHIN_TAG) )
                {
                    mask = "mask=inside+coveredby+equal";                
                }
                
                if (mask != null)
                {
                    CacheItem tempCacheItem2 = new CacheItem();
                    tempCacheItem2.setContent( mask );
                    tempCacheItem2.setType( Types.VARCHAR );
                    CacheItems.add(tempCacheItem2);
                }

                logger.finest("res4"+ res.toString() );
                if( mask == null)
                    res.append( " " + getSpatialDBOp(spTag)+
                                 "("+columnName+", ?) = 'TRUE' ");
                else    
                    res.append( " " + getSpatialDBOp(spTag)+ "("+columnName+", ?, ?) = 'TRUE' ");
                logger.finest("res5"+ res.toString() );
            }
        }
        else if( spTag.equals(CacheConstants.BEYOND_TAG) || 
                        spTag.equals(CacheConstants.DWITHIN_TAG) )
        {
            JGeometry geom = generateGeometry( con, parentNode, 
                                                  wfsFilterGeomTextArrayList,  
                                                  wfsFilterGeomTextHashTable,
                                                  bParseWKTWithOracleFn  );
            CacheItem tempCacheItem12 = new CacheItem();
            tempCacheItem12.setContent(geom);
            tempCacheItem12.setType(CacheConstants.SPATIAL_TYPE);
            CacheItems.add(tempCacheItem12);
            // The distance value is the text of the first non-whitespace child of distanceNode.
            // The node must carry a "units" attribute, or getNamedItem returns null and this
            // throws.
            Node tempUnitsNode = this.getFirstNonWSChildNode(distanceNode);
            String distanceVal = tempUnitsNode.getNodeValue();
            String unit = distanceNode.getAttributes()
                    .getNamedItem("units").getNodeValue();
            // For example, value 10 with units "M" gives "distance=10 unit=M".
            String distance = "distance="+distanceVal+" unit="+unit;
             
            CacheItem tempCacheItem13 = new CacheItem();
            tempCacheItem13.setContent(distance);
            tempCacheItem13.setType(Types.VARCHAR);
            CacheItems.add(tempCacheItem13);
            
            if( spTag.equals(CacheConstants.DWITHIN_TAG) )
            {
                res.append(" SDO_WITHIN_DISTANCE ("+columnName+", ?, ?) = 'TRUE' ");
            }
            else if( spTag.equals(CacheConstants.BEYOND_TAG) )
            {
                // Beyond is written as the negation of SDO_WITHIN_DISTANCE with the same
                // parameters.
                res.append(" NOT( SDO_WITHIN_DISTANCE ("+columnName+", ?, ?) = 'TRUE' ) ");
            
            }
        }            
     }

	/**
	 * Selects FEATURETYPE descriptions from the WFS_FEATURETYPE$ metadata table
	 * into the FeatureTypes cache
	 */
     protected void selectFromWFS_FEATURETYPE ( Connection conn ,	String whereStr ,
			         ArrayList<String> bindParams ,int[] fidBinds , int[] featureTypeIdOut ,String[] featureNameMapOut , Hashtable featureTypeNameById ) throws SQLException, XSLException
					    {
					      
					      // whereStr is appended verbatim after the table name. It must be a
					      // clause that can follow it, or empty, and its placeholders must match
					      // the bind branch taken below. featureNameMapOut needs at least one slot
					      // and featureTypeNameById must be non-null. featureTypeIdOut may be
					      // null.
					      String cmd = null ;
					      OraclePreparedStatement stmt = null;
					      OracleResultSet rset = null;
					      // These keep the last row's values for the out parameters after the
					      // loop: null and -1 when the query returns no rows.
					      String featureTypeName = null;
					      int featureTypeid1=-1;
					    try
					    {

					        cmd = "SELECT * from MDSYS.WFS_FEATURETYPE$ "
					           + whereStr;

					          stmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
					          logger.finest("before execute: ");
                        // Non-empty bindParams wins even when fidBinds is also given, and exactly
                        // its first two entries are bound. A one-entry list fails at get(1) with
                        // IndexOutOfBoundsException. With neither list, whereStr must contain no
                        // placeholders.
                        if ( ( bindParams != null ) &&
                             ( bindParams.size() > 0 ) )
                        {                                        
					          logger.finest("Parameter 1 : "+ (String)bindParams.get(0));
					          logger.finest("Parameter 2 : "+ (String)bindParams.get(1));
					          stmt.setString(1,(String)bindParams.get(0))  ;
					          stmt.setString(2,(String)bindParams.get(1))  ;
                         }
                        else if ( ( fidBinds != null ) &&
                                  ( fidBinds.length > 0 ) )
                        {
                           bindFidParams( stmt, fidBinds );
                        }
                        else
                        {
                           logger.finest("No parameters to bind");
                        }
					          logger.finest("DB Command :  "+ cmd);
					          rset = (OracleResultSet) stmt.executeQuery();
					          logger.finest("afterexecute: " );
					          rset.getMetaData();
							Document doc = null;
							Document doc1 = null;
							while (rset.next())
							{

								// Each row gets a fresh record, so every record.get(...) below
								// starts from null. A key whose column is SQL NULL is left out of
								// the record, so readers must treat a missing key as not set.
								Hashtable record = new Hashtable() ;
								// All reads use fixed positions of SELECT *, so they depend on the
								// column order of WFS_FEATURETYPE$. Adding or reordering columns
								// there shifts every index below.
								featureTypeid1 = rset.getInt(1) ;
								record.put(CacheConstants.FEATURETYPEID,
										new Integer(featureTypeid1));
								
								// The key is the namespace URL (column 8), then NS_SEP, then the
								// type name (column 2). Java string concatenation turns a null
								// namespace into the text "null".
								featureTypeName = rset.getString(8) +
											CacheConstants.NS_SEP + rset.getString(2);
								logger.finest("featureTypeId : " + featureTypeid1);
								logger.finest("featureName : " + featureTypeName);
								// This is written before the rest of the row is parsed. The
								// id-to-name entry therefore exists even if a later column throws
								// and the record never reaches the cache.
								featureTypeNameById.put(new Integer(featureTypeid1),featureTypeName);
								if (rset.getOPAQUE(3) != null)
								{
									doc = (Document)XMLType.createXML(rset.getOPAQUE(3)).getDocument() ;
									record.put(CacheConstants.FEATUREDESC,doc);
								}

							      	// doc1 is reset on every row, so a row without column 4 never
							      	// carries over the previous row's document.
							      	if (rset.getOPAQUE(4) != null)
								{
									doc1 = (Document)XMLType.createXML(rset.getOPAQUE(4)).getDocument() ;
								}
							      else
							      	doc1 = null;
								
								if(doc1 != null) {
							        	record.put(CacheConstants.DESCRIBEFEATURETYPE,doc1);
							      	}
							      if (rset.getTimestamp(5) != null)
								      record.put(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS,rset.getTimestamp(5));
							     if (rset.getTimestamp(6) != null)
								   record.put(CacheConstants.LASTFEATUREUPDATETS,rset.getTimestamp(6));
								if (rset.getString(7) != null)
								   record.put(CacheConstants.NAMESPACEPREFIX, rset.getString(7));
								if (rset.getString(8) != null)
								    record.put(CacheConstants.NAMESPACEURL,rset.getString(8));
								if (rset.getString(11) != null) {                                                                
								    record.put(CacheConstants.DATAPOINTER,rset.getString(11));
							      }
							      if (rset.getString(10) != null)
								     record.put(CacheConstants.PRIMARY_KEY,rset.getString(10));
								if (rset.getString(9) != null)
								     record.put(CacheConstants.SCHEMA_LOCATION,rset.getString(9));
								if (rset.getString(12) != null)                                                                
								    record.put(CacheConstants.ISDOCBASED,rset.getString(12));
							      	if (rset.getObject(13) != null)
							      	{
									logger.finest("Spatial col not null");
									ARRAY scols = null;
									try
									{
							         		scols = JDBCUtil.safeCastARRAY( rset, 13);
									}
							         	catch(Exception e)
									{
							         		logger.error("Exception: " + e.getMessage());
                                                                         e.printStackTrace();
									}
							         	scols.getDescriptor();
							      
							          Datum[] slist = scols.getOracleArray();
									logger.finest("array size: " + slist.length);
								     // SPATIALCOLS holds each element split on SPATIALCOLSEP, and
								     // ORIGSPATIALCOLS keeps the raw strings. Both lists share
								     // indexes, one entry per array element.
								     ArrayList<ArrayList<String>> speclColValues = new ArrayList<ArrayList<String>>();
								      ArrayList<String> simpleColValues = new ArrayList<String>();
							         for (int i = 0; i < slist.length; i++)
									{
									          String specalColStr = ((CHAR)slist[i]).getString();
									           simpleColValues.add(specalColStr);
								      
							                WSStringTokenizer tokenizer = new WSStringTokenizer(specalColStr, CacheConstants.SPATIALCOLSEP);						      
						                       ArrayList<String> specialColValuesOneRow = new ArrayList<String>();

							                while(tokenizer.hasMoreTokens())
									     {
										       specialColValuesOneRow.add(tokenizer.nextToken());
							                }

							        	speclColValues.add(specialColValuesOneRow);
						        	logger.finest("------Spatial Cols: " + ((CHAR)slist[i]).getString());
									}
								      record.put(CacheConstants.SPATIALCOLS,speclColValues);
								      record.put(CacheConstants.ORIGSPATIALCOLS,simpleColValues);
					     		}
							      	if (rset.getObject(14) != null)
							      	{
									ARRAY mdArray = null;
									try
									{
							         		mdArray = JDBCUtil.safeCastARRAY(rset,14);
									}
							         	catch(Exception e)
									{
							         		logger.error("Exception: " + e.getMessage());
                                                                         e.printStackTrace();
									}
							         	mdArray.getDescriptor();
									
							          Datum[] mdlist = mdArray.getOracleArray();
									
								 ArrayList<String> mandatory = new ArrayList<String>();
							         for (int i = 0; i < mdlist.length; i++)
									{
									
									   String colPath = ((CHAR)mdlist[i]).getString();
									   // featureTypeName was already set from this row, so the
									   // prefix test uses the current type's name. Paths without
									   // that prefix are stored unchanged.
									   if(startsWithTypeRootElement(colPath,featureTypeName))
									   {
									   	colPath=trimTypeRootElementPrefix(colPath,featureTypeName);
									   }	
								        mandatory.add(colPath);
									}
								      record.put(CacheConstants.MANDATORYCOLS,mandatory);
					     		}

								if (rset.getObject(16) != null)
								{
							         ARRAY spData = null;
									try
									{
							         	spData = JDBCUtil.safeCastARRAY( rset,
										16);                                                                        
									}
							         catch(Exception e)
									{
							         	logger.error("Exception: " + e.getMessage());
							         	e.printStackTrace();
									}
							         
							         spData.getDescriptor();
							          
							          Datum[] spList =
							          spData.getOracleArray();
									logger.finest("array size: " + spList.length);
								        
								      ArrayList<String> idpaths = new ArrayList<String>();
							    		for (int i = 0; i < spList.length; i = i+1)
								     {
							                 idpaths.add(((CHAR)spList[i]).getString());
						        		logger.finest("------DOC IDPATHS: " + ((CHAR)spList[i]).getString());
								     }
								     record.put(CacheConstants.DOCIDPATHS,idpaths);
								}
							      
							       	if (rset.getString(18) != null){
							      		// Stored upper-cased, unlike the other string columns,
							      		// which are kept as read.
							      		record.put(CacheConstants.PRIMESPATIALCOL,rset.getString(18).toUpperCase());
							      	}
							      	if (rset.getObject(15) != null)
							      	{
									logger.finest("TS col not null");
									ARRAY tstzcols = null;
									try
									{
							         		tstzcols = JDBCUtil.safeCastARRAY( rset, 15);
									}
							        	catch(Exception e)
									{
							         		logger.error("Exception: " + e.getMessage());
                                                                         e.printStackTrace();
									}
							         	tstzcols.getDescriptor();
							      
							         	Datum[] tlist = tstzcols.getOracleArray();
									logger.finest("array size: " + tlist.length);
								        ArrayList<String> tstz = new ArrayList<String>();
								        ArrayList<String> date = new ArrayList<String>();
								        ArrayList<String> time = new ArrayList<String>();
								        ArrayList<String> duration = new ArrayList<String>();
								        ArrayList<String> gym = new ArrayList<String>();
								        ArrayList<String> gmd = new ArrayList<String>();
								        ArrayList<String> gd = new ArrayList<String>();
								        ArrayList<String> gm = new ArrayList<String>();
								        ArrayList<String> gy = new ArrayList<String>();
							         	// entries come in (column path, xsd type) pairs
							         	for (int i = 0; i < tlist.length; i = i+2)
									{
									      // The array length must be even, or tlist[i+1] throws
									      // ArrayIndexOutOfBoundsException on the last path. Type
									      // names match exactly and case-sensitively, and any
									      // other type is dropped. Example:
									      // ["A/B","date","C","dateTime"] puts A/B in DATECOLS and
									      // C in TSTZCOLS.
									      String colPath = ((CHAR)tlist[i]).getString();
									      String colType = ((CHAR)tlist[i+1]).getString();
									      if(colType.equals("dateTime"))
							        		     tstz.add(colPath);
							        		if(colType.equals("date"))
							        			date.add(colPath);
							        	        if(colType.equals("time"))
										      time.add(colPath);
								        	if(colType.equals("duration"))
							        			duration.add(colPath);
							        		if(colType.equals("gYearMonth"))
							        		      	gym.add(colPath);
							        		if(colType.equals("gMonthDay"))
											gmd.add(colPath);
							        		if(colType.equals("gYear"))
							        		       	gy.add(colPath);
							        		if(colType.equals("gMonth"))
							        			gm.add(colPath);
							        		if(colType.equals("gDay"))
							        			gd.add(colPath);		       	
						        	 		logger.finest("------TS COL : " + ((CHAR)tlist[i]).getString());
							         	}
							         	 // All nine lists are stored even when empty, so every one
							         	 // of these keys exists whenever column 15 is non-null.
							         	 record.put(CacheConstants.TSTZCOLS,tstz);
							         	 record.put(CacheConstants.DATECOLS,date);
							        	record.put(CacheConstants.TIMECOLS,time);
								        record.put(CacheConstants.DURATIONCOLS,duration);
								        record.put(CacheConstants.GYMCOLS,gym);
								        record.put(CacheConstants.GMDCOLS,gmd);
								        record.put(CacheConstants.GYCOLS,gy);
								        record.put(CacheConstants.GMCOLS,gm);
								        record.put(CacheConstants.GDCOLS,gd);  
					     			}
							      
							      	 if (rset.getString(19) != null)
							             {
							              record.put(CacheConstants.FEATURE_MEMBER,rset.getString(19));
						      	     }
							       
							        if (rset.getObject(17) != null)
							      		{
									
									ARRAY mdArray = null;
									try
									{
							         		mdArray = JDBCUtil.safeCastARRAY(rset,17);
									}
							         		catch(Exception e)
									{
							         		logger.error("Exception: " + e.getMessage());
                                                                        	e.printStackTrace();
									}
							         mdArray.getDescriptor();
									
									 Datum[] mdlist = mdArray.getOracleArray();
									 Hashtable<String, ArrayList<String[]>> spatialPathArrSep = null;
								         // entries come in groups of four: spatial column, normal, general and alternate path
								         for (int i = 0; i < mdlist.length; i = i+4)
									{
									
										// The array length must be a multiple of four. Groups for
										// the same spatial column accumulate in order as {normal,
										// general, alternate}. Example: [G,n1,g1,a1,G,n2,g2,a2]
										// gives G -> [[n1,g1,a1],[n2,g2,a2]]. SPATIALPATHARRSEP is
										// created only once a group exists, so an empty array
										// leaves the key absent.
										String spCol = ((CHAR)mdlist[i]).getString();
									
										spatialPathArrSep = (Hashtable<String, ArrayList<String[]>>)record.get(CacheConstants.SPATIALPATHARRSEP);
										     
									 	if(spatialPathArrSep == null)
							        		{
											spatialPathArrSep = new Hashtable<String, ArrayList<String[]>>();
										        record.put(CacheConstants.SPATIALPATHARRSEP,spatialPathArrSep);
							        		}
								      String normalPath = ((CHAR)mdlist[i+1]).getString();
							      
									String generalPath = ((CHAR)mdlist[i+2]).getString();
										
									String altPath = ((CHAR)mdlist[i+3]).getString();
									ArrayList<String[]> alPathArray = (ArrayList<String[]>) spatialPathArrSep.get(spCol);
									
									if(alPathArray == null)
									{
									
										alPathArray = new ArrayList<String[]>();
										spatialPathArrSep.put(spCol,alPathArray);
							        		}
									String[] grptoAdd = new String[3];
									grptoAdd[0] = normalPath;
									grptoAdd[1] = generalPath; 
									grptoAdd[2] = altPath;
									alPathArray.add(grptoAdd);				
								}
							
					     			}
							      
							       if (rset.getString(20) != null) {
							      	 record.put(CacheConstants.SRSNS,rset.getString(20));
							       }
							     
						              if (rset.getString(21) != null) {
						              	record.put(CacheConstants.SRSNSALIAS,rset.getString(21));
						              }
						              if ( rset.getString(22) != null ) {
								 record.put(CacheConstants.FTXSDREF, rset.getString(22));
							      }
					
						       	if (rset.getString(23) != null) {                       	       
						      		record.put(CacheConstants.MTABLEVIEW, rset.getString(23));
								}
							
							     	if (rset.getObject(24) != null) {
								 ARRAY mdArray = null;
									
									try {
							           		mdArray = JDBCUtil.safeCastARRAY(rset, 24);
									} catch(Exception e) {
							           		logger.error("Exception: " + e.getMessage());
                                                                        	e.printStackTrace();
									}
							         mdArray.getDescriptor();
									
									Datum[] mdlist = mdArray.getOracleArray();
								       ArrayList<String> mTableVals = null;
							         	 
							         	mTableVals = (ArrayList<String>)record.get(CacheConstants.MTABLEVIEWVALS);
							         	
							         	if(mTableVals == null) {
										mTableVals = new ArrayList<String>();
								       		record.put(CacheConstants.MTABLEVIEWVALS,mTableVals);
							         	}
							         	for (int i = 0; i < mdlist.length; i++) {
								  			String val = ((CHAR)mdlist[i]).getString();
								  			logger.finest("mtableName : "+val);
								  			// Table or view names are stored upper-cased, in array
								  			// order.
								  			mTableVals.add(val.toUpperCase());
							         	}
						       	}
						       
						         if (rset.getObject(25) != null) {
								 ARRAY ids =
								 null;
									
								 try {
							         ids = JDBCUtil.safeCastARRAY(rset, 25);
								 } catch(Exception e){
							         logger.error("Exception: " + e.getMessage());
                                                               		e.printStackTrace();
								 }
							         ids.getDescriptor();
									
							         Datum[] idList = ids.getOracleArray();
								     ArrayList<ArrayList<String>> mTableViewKeys = null;
							         ArrayList<String> mKeyVals = null;
							         String keyVal = null;
							        
							         mTableViewKeys = (ArrayList<ArrayList<String>>)record.get(CacheConstants.MTABLEVIEWPKEYVAL);
							         
							          StringTokenizer parser = null;
							          
							         if(mTableViewKeys == null) {
								       	mTableViewKeys = new ArrayList<ArrayList<String>>();
							         	  record.put(CacheConstants.MTABLEVIEWPKEYVAL,mTableViewKeys);
						        	}
						        	for (int i = 0; i < idList.length; i++) {
										keyVal = ((CHAR)idList[i]).getString();
								       		mKeyVals = new ArrayList<String>();
								  
										// Each element is one key, split on ";" and upper-cased.
										// StringTokenizer drops empty tokens, so "id;code" and
										// "id;;code" both give [ID, CODE]. Outer list positions
										// follow the array elements.
										parser = new StringTokenizer(keyVal,";");
								    		while(parser.hasMoreTokens()) {
								       		String tempkey = parser.nextToken().toUpperCase();
								       		mKeyVals.add(tempkey);
								       		logger.finest("key : "+tempkey);
						        		}
							                      
						       mTableViewKeys.add(mKeyVals);
							         }
							        
						    }
					      
						      if (rset.getObject(26) != null)
						      {
							 ARRAY ids = null;
							 try
							 {
							         ids = JDBCUtil.safeCastARRAY( rset,
									26);                                                               
							 }
							         catch(Exception e)
							 {
							         logger.error("Exception: " + e.getMessage());
                                                                 e.printStackTrace();
							 }
							         
							         ids.getDescriptor();
									
							         Datum[] idList = ids.getOracleArray();
								    ArrayList<ArrayList<String>> mTableKeys =  null;
							         ArrayList<String> mKeyVals = null;
							         String keyVal = null;
							        
							         mTableKeys = (ArrayList<ArrayList<String>>)record.get(CacheConstants.MTABLEPKEYVAL);
							         
							          StringTokenizer parser = null;
							          
							         if(mTableKeys == null)
							         {
							       	    mTableKeys = new ArrayList<ArrayList<String>>();
							         	 record.put(CacheConstants.MTABLEPKEYVAL,mTableKeys);
						        	}
						        	for (int i = 0; i < idList.length; i++)
							 {
									    keyVal = ((CHAR)idList[i]).getString();
							       	    mKeyVals = new ArrayList<String>();
								  
									   // The same splitting and upper-casing as column 25, stored
									   // under MTABLEPKEYVAL.
									   parser = new StringTokenizer(keyVal,";");
								    	while(parser.hasMoreTokens())
								    	{
								       		String tempkey = parser.nextToken().toUpperCase();
								     		  mKeyVals.add(tempkey);
								     		  logger.finest("key : "+tempkey);
						        	      }
							                       mTableKeys.add(mKeyVals);
							            }
							        
						        }
					      
						        if (rset.getObject(27) != null)
						        {
								logger.finest("Num col not null");
							ARRAY narray = null;
							try
							{
							        narray = JDBCUtil.safeCastARRAY( rset,
								27);                                                                  
							}
							        catch(Exception e)
							{
							        logger.error("Exception: " + e.getMessage());
                                                                e.printStackTrace();
							}
							        narray.getDescriptor();
									
							      Datum[] alist = narray.getOracleArray();
									logger.finest("array size: " + alist.length);
								     ArrayList<String> nList = null;
							         nList = new ArrayList<String>();
							         for (int i = 0; i < alist.length; i++)
							      {
								       nList.add(((CHAR)alist[i]).getString());
								      }
								      record.put(CacheConstants.NUMCOLS,nList);
				                 
				     		    }
					           if (rset.getObject(28) != null) {
						       logger.finest("Index col not null");
									ARRAY iarr = null;
									
									try {
							       		iarr = JDBCUtil.safeCastARRAY( rset, 28);
									} catch(Exception e) {
							       		logger.error("Exception: " + e.getMessage());
                                                                	e.printStackTrace();
									}
							       		iarr.getDescriptor();
									
							      Datum[] ilist = iarr.getOracleArray();
									logger.finest("array size: " + ilist.length);
								      ArrayList<String> iList = null;
								      iList =  new ArrayList<String>();
							       for (int i = 0; i < ilist.length; i++) {
								       iList.add(((CHAR)ilist[i]).getString());
							       }
								     record.put(CacheConstants.INDEXCOLS,iList);
					           }
							       
				               if (rset.getObject(29) != null) {
				             			 logger.finest("Index col types not null");
									ARRAY iarr = null;
									
									try {
							         		iarr = JDBCUtil.safeCastARRAY( rset,
										29);                                                                    
									} catch(Exception e){
							         	logger.error("Exception: " + e.getMessage());
                                                                        e.printStackTrace();
									}
							         iarr.getDescriptor();
									
							         Datum[] ilist = iarr.getOracleArray();
									logger.finest("array size: " + ilist.length);
								        
								      ArrayList<String[]> iList = new ArrayList<String[]>();
								     String col = null;
								     String type = null;
								     String indexFunction = null;
							       		// entries come in triples: column, type and index function
							       		for (int i = 0; i < ilist.length; i = i+3) {
								       		// The array length must be a multiple of three. A SQL
								       		// NULL type or index function element becomes null in
								       		// the triple. The column element itself is read
								       		// without a null check.
								       		col = ((CHAR)ilist[i]).getString();
								       		type = null;
								    		indexFunction = null;
								       		if((ilist[i+1] != null)) {
									   		type = ((CHAR)ilist[i+1]).getString();
								      		}
									      		if((ilist[i+2] != null))
								       			{
									  			indexFunction = ((CHAR)ilist[i+2]).getString();
								      			}
								      	String elem[] = new String[3];
								      	elem[0] = col;
								      	elem[1] = type;
								      	elem[2] = indexFunction;
								      	iList.add(elem);
							       		}
								
								        record.put(CacheConstants.INDEXCOLTYPES,iList);
							         }
  						        if (rset.getString(30) != null)
						        {
							  	record.put(CacheConstants.IDXCREATED,rset.getString(30));
						        }
									
							if (rset.getString(31) != null) {                       	      
								record.put(CacheConstants.FEATURECOLLECTION,rset.getString(31));
							}
     						    if (rset.getString(34) != null) {                       	      
							record.put(CacheConstants.ISGML3,rset.getString(34));
							}
 							if(rset.getObject(32) != null) {

								ARRAY ids = null;
								try {
							 		ids = JDBCUtil.safeCastARRAY(rset,32);
								} catch(Exception e) {
							 		logger.error("Exception: " + e.getMessage());
                                                                	e.printStackTrace();
								}
								
								ids.getDescriptor();
									 
								Datum[] idList = ids.getOracleArray();
								logger.finest("array size: " + idList.length);
								ArrayList<String> ids1 = new ArrayList<String>();
								for (int i = 0; i < idList.length; i++) {
									ids1.add(((CHAR)idList[i]).getString());
								}
								
								record.put(CacheConstants.FTPKFORMATEDCOLS,ids1);
							
						}
							if (rset.getObject(33) != null) {
								ARRAY ids = null;
								try {
						       			ids = JDBCUtil.safeCastARRAY( rset, 33);
								} catch(Exception e) {
						       			logger.error("Exception: " + e.getMessage());
                                               				e.printStackTrace();
								}
						       			ids.getDescriptor();
									 
						       			Datum[] idList = ids.getOracleArray();
										
								ArrayList<ArrayList<String>> ids2 = null;
									 
								if(idList != null) { 
						       				logger.finest("array size: " + idList.length);
								 
						       				for (int i = 0; i < idList.length; i++) {
									 
									 		// Each outer element is itself a collection. A failed
									 		// cast or an empty inner array still adds a null
									 		// entry, so ids2 positions match the outer array.
									 		ARRAY keyArray = null;
									 
									 		try {
							          		keyArray = JDBCUtil.safeCastARRAY( idList[i]);
									 		} catch(Exception e) {
									 		logger.error("Exception: " + e.getMessage());
                                                               				e.printStackTrace();
									 		}
									
									 		Datum[] zippedSpatialCol = null;
									 		ArrayList<String> viewKeyVals= null;
									 		if(keyArray != null) {
									 			zippedSpatialCol = keyArray.getOracleArray();
												
									 			for( int j = 0; j < zippedSpatialCol.length; j++) {
												 
									 				String zippedSpCols = ((CHAR)zippedSpatialCol[j]).getString();
												
									 				if(viewKeyVals == null) {
										 			viewKeyVals = new ArrayList<String>();
									 				}
										 
									 				viewKeyVals.add(zippedSpCols);
												 
									 			}
									 		}
									 		if(ids2 == null) {
								 				ids2 = new ArrayList();
									 		}
									 		ids2.add(viewKeyVals);
										 
									}
								}
									 
									record.put(CacheConstants.VIEW_TABLE_FORMATTED_KEYS,ids2);
								}
								if(rset.getObject(35) != null) {
							 		ARRAY ids = null;
							 		try {
								 	ids = JDBCUtil.safeCastARRAY( rset, 35);                                                               
							 		} catch(Exception e) {
								 	logger.error("Exception: " + e.getMessage());
                                                			e.printStackTrace();
							 		}
							         
							 		ids.getDescriptor();
									 
							 		Datum[] idList = ids.getOracleArray();
											
									logger.finest("array size: " + idList.length);
							 		Datum[] zippedSpatialCol = null;
									ArrayList<String> spColList =  null;
									ArrayList<String> normalColList =  null;
									ArrayList<ArrayList<String>> spPathList = null; 
									ArrayList<ArrayList<String>> normalPathList = null; 
									for (int i = 0; i < idList.length; i++) {
									 
										ARRAY keyArray = null;
										try {
									 	   keyArray = JDBCUtil.safeCastARRAY( idList[i]);
										} catch(Exception e) {
										   logger.error("Exception: " + e.getMessage());
                                                                         e.printStackTrace();
										}
									
										zippedSpatialCol = keyArray.getOracleArray();
										spColList = new ArrayList<String>();
										normalColList = new ArrayList<String>();
									
										for( int j = 0; j < zippedSpatialCol.length; j++) {
											String zippedSpCols = ((CHAR)zippedSpatialCol[j]).getString();
											// Each generic path and its normalized form sit at the
											// same index in spPathList and normalPathList. The
											// normalization call is handed this CacheManager.
											String unzippedCols = WFSProcessor.getNormalizedPath(this,zippedSpCols);
											logger.finest("Generic Path : "+zippedSpCols);
											logger.finest("Normal Path : "+unzippedCols);
											spColList.add(zippedSpCols);
											normalColList.add(unzippedCols);
										}
										if(spPathList == null) {
								 			spPathList = new ArrayList<ArrayList<String>>();
									 	}
										if(normalPathList == null) {
								 			normalPathList = new ArrayList<ArrayList<String>>();
									 	}
									 	spPathList.add(spColList);
									 	normalPathList.add(normalColList);
									}
									 
									record.put(CacheConstants.GENERICSPATIALCOLLPATH,spPathList);
									record.put(CacheConstants.NORMALSPATIALCOLLPATH,normalPathList);
						
								 }
							   if (rset.getObject(36) != null) {
                            ARRAY zippedSpatialColsOut = null;
                            try {
                               zippedSpatialColsOut = JDBCUtil.safeCastARRAY(
                                   rset, 36);
                            } catch(Exception e) {
                               logger.error("Exception: " + e.getMessage());
                               e.printStackTrace();
                            }
                            
                            zippedSpatialColsOut.getDescriptor();
                                         
                            Datum[] zippedSpatialColArray = zippedSpatialColsOut.getOracleArray();
                            ArrayList<ArrayList<String>> allSpatialCols =  null;
                            if (zippedSpatialColArray != null)
                            {
                               logger.finest( "array size: " +
                                   zippedSpatialColArray.length);
                     
                               ARRAY zippedSpatialColArrayOut = null;
                               Datum[] zippedSpatialCol = null;
                               ArrayList<String> spatialCols =  null;
                               // Each inner array becomes one list, with null elements kept as
                               // null. An inner array that is null, empty or fails to cast adds a
                               // null entry, so positions line up with the outer array.
                               // spatialCols is reset after each add so lists never merge.
                               for( int j = 0; j < zippedSpatialColArray.length; j++) {
                                  zippedSpatialColArrayOut = null;
                                  try {
                                     zippedSpatialColArrayOut = 
                                         JDBCUtil.safeCastARRAY( zippedSpatialColArray[j]);
                                  } catch(Exception e) {
                                     logger.error("Exception: " + e.getMessage());
                                     e.printStackTrace();
                                  }
                                  if (zippedSpatialColArrayOut != null)
                                  {
                                     zippedSpatialCol = zippedSpatialColArrayOut.getOracleArray();
                                     if (zippedSpatialCol != null)
                                     {
                                        for( int k = 0; k < zippedSpatialCol.length; k++) {
                                           String zippedSpCols = null;
                                           if (zippedSpatialCol[k]!=null)
                                              zippedSpCols = ((CHAR)zippedSpatialCol[k]).getString();
                                           if (spatialCols == null)
                                              spatialCols = new ArrayList<String>();
                                           spatialCols.add(zippedSpCols);
                                        }
                                     }
                                  }
                                  if (allSpatialCols == null)
                                     allSpatialCols = new ArrayList<ArrayList<String>>();
                                  allSpatialCols.add(spatialCols);
                                  spatialCols = null;
                               }
                            }
                            record.put(CacheConstants.SPATIALSRSINFO,allSpatialCols);
                         }
                         
                         if (rset.getObject(37) != null)
                         {
                            ARRAY zippedSpatialColsOut = null;
                            try {
                               zippedSpatialColsOut = JDBCUtil.safeCastARRAY(
                                   rset, 37);
                            } catch(Exception e) {
                               logger.error("Exception: " + e.getMessage());
                               e.printStackTrace();
                            }
                            
                            zippedSpatialColsOut.getDescriptor();
                                         
                            // The same flattening as column 36, stored under SPATIALARRSRSINFO.
                            Datum[] zippedSpatialColArray = zippedSpatialColsOut.getOracleArray();
                            ArrayList<ArrayList<String>> allSpatialCols = null;
                            if (zippedSpatialColArray != null)
                            {
                               logger.finest( "array size: " +
                                   zippedSpatialColArray.length);
                     
                               ARRAY zippedSpatialColArrayOut = null;
                               Datum[] zippedSpatialCol = null;
                               ArrayList<String> spatialCols =  null;
                               for( int j = 0; j < zippedSpatialColArray.length; j++) {
                                  zippedSpatialColArrayOut = null;
                                  try {
                                     zippedSpatialColArrayOut = 
                                         JDBCUtil.safeCastARRAY( zippedSpatialColArray[j]);
                                  } catch(Exception e) {
                                     logger.error("Exception: " + e.getMessage());
                                     e.printStackTrace();
                                  }
                                  if (zippedSpatialColArrayOut != null)
                                  {
                                     zippedSpatialCol = zippedSpatialColArrayOut.getOracleArray();
                                     if (zippedSpatialCol != null)
                                     {
                                        for( int k = 0; k < zippedSpatialCol.length; k++) {
                                           String zippedSpCols = null;
                                           if (zippedSpatialCol[k]!=null)
                                              zippedSpCols = ((CHAR)zippedSpatialCol[k]).getString();
                                           if (spatialCols == null)
                                              spatialCols = new ArrayList<String>();
                                           spatialCols.add(zippedSpCols);
                                        }
                                     }
                                  }
                                  if (allSpatialCols == null)
                                     allSpatialCols = new ArrayList<ArrayList<String>>();
                                  allSpatialCols.add(spatialCols);
                                  spatialCols = null;
                               }
                            }
                            record.put(CacheConstants.SPATIALARRSRSINFO,allSpatialCols);
                            
                        }
            
                         if (rset.getString(38) != null)
                        record.put(CacheConstants.WFS_VERSION,rset.getString(38));
							   // The map keeps the name returned by Util.checkSQLName with the
							   // TypeNameMaxLen limit, not the raw column 11 value stored as
							   // DATAPOINTER.
							   String tabName = rset.getString(11);
							   tabName = Util.checkSQLName(tabName , CacheConstants.TypeNameMaxLen );      
							   featureTypeTableMap.put(featureTypeName ,tabName);
							    // The record enters the cache only after every column is parsed. A
							    // row that throws leaves no partial entry, while rows before it
							    // stay cached.
							    featureTypeTable.put(featureTypeName,record);
							  logger.finest("LOADED : "+ featureTypeName);
						    }
					    }
					    finally
					    {
						    if( rset != null )
							    rset.close();
						    if( stmt != null )
							    stmt.close();
						 // This runs after both close calls whether or not the query succeeded,
						 // and receives the same command text that was prepared.
						 WFSUtil.clearPreparedCallableStatementsfromWLS
						     ( conn,cmd,true);
					    }
					    // Reached only when nothing was thrown. It reports the last row's name and
					    // id, or null and -1 when no row matched. featureNameMapOut is written
					    // without a null check.
					    featureNameMapOut[0] = featureTypeName;
				             if ( featureTypeIdOut != null )
					     {
					      	featureTypeIdOut[ 0 ] = featureTypeid1;
					     }
					  }

    /**
     * Loading WFS SRS information from DB into the SRS memory variable.
     */
    public void loadWFSSrs(Connection conn) throws SQLException {
        String loadSrsSQL = null;
        OraclePreparedStatement loadSrsStmt = null;
        OracleResultSet loadSrsRS = null;
        String customSrsNamePrefixes = null;
        String defaultSRS = null;
        Integer featureTypeId = null;
        try {
            loadSrsSQL = "SELECT * from MDSYS.WFS_Srs$ ";
            loadSrsStmt = (OraclePreparedStatement)conn.prepareStatement(loadSrsSQL);
            logger.finest("CacheManager.loadWFSSrs DB Command :  " + loadSrsSQL);
            loadSrsRS = (OracleResultSet)loadSrsStmt.executeQuery();
            loadSrsRS.getMetaData();

            String ftName = null;
            while (loadSrsRS.next()) {
                Hashtable srsInformation = new Hashtable();
                featureTypeId = loadSrsRS.getInt(1);
                // The id must already be in fIdFtNameMap. A Hashtable rejects a null key, so an
                // unmapped id makes the put at the end of this row throw.
                ftName = (String)fIdFtNameMap.get(new Integer(featureTypeId));
                logger.finest("CacheManager.loadWFSSrs featureTypeId: " +featureTypeId);
                logger.finest("CacheManager.loadWFSSrs ftName: " + ftName);
                srsInformation.put(CacheConstants.FEATURETYPEID, new Integer(featureTypeId));
                // Hashtable values cannot be null, so a null column leaves its key out and readers
                // must handle a missing key.
                if (loadSrsRS.getString(2) != null) {
                    customSrsNamePrefixes = loadSrsRS.getString(2);
                    logger.finest("CacheManager.loadWFSSrs customSrsNamePrefixes: " + customSrsNamePrefixes);
                    srsInformation.put(CacheConstants.CUSTOMSRSNAMEPREFIXES, customSrsNamePrefixes);
                }
                if (loadSrsRS.getString(3) != null) {
                    defaultSRS = loadSrsRS.getString(3);
                    logger.finest("CacheManager.loadWFSSrs defaultSRS: " + defaultSRS);
                    srsInformation.put(CacheConstants.DEFAULTSRS, defaultSRS);
                }
                if (loadSrsRS.getObject(4) != null) {
                    ARRAY otherSRSs = null;
                    try {
                        otherSRSs = JDBCUtil.safeCastARRAY(loadSrsRS, 4);
                    } catch (Exception se) {
                        logger.error("Exception: " + se.getMessage());
                        se.printStackTrace();
                    }
                    otherSRSs.getDescriptor();
                    Datum[] otherSRSArray = null;
                    String otherSRSstr = null;
                    otherSRSArray = otherSRSs.getOracleArray();
                    ArrayList otherSRSList = new ArrayList();
                    for (int i = 0; i < otherSRSArray.length; i++) {
                        // Every element of the array is read as CHAR; any other element type fails
                        // the cast.
                        otherSRSstr = ((CHAR)otherSRSArray[i]).getString();
                        logger.finest("CacheManager.loadWFSSrs OtherSRS: " + otherSRSstr);
                        otherSRSList.add(otherSRSstr);
                    }
                    srsInformation.put(CacheConstants.OTHERSRSS, otherSRSList);
                }
                // Rows are keyed by feature type name, so a later row for the same type replaces
                // an earlier one.
                featureTypeSRS.put(ftName, srsInformation);
            }

        } catch (SQLException se) {
            throw se;
        } finally {
            if (loadSrsRS != null) {
                loadSrsRS.close();
            }
            if (loadSrsStmt!=null) {
                loadSrsStmt.close();
            }
            // This runs even when the query fails, so the statement for this SQL text is always
            // cleared from the pool.
            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,loadSrsSQL,true);
        }
    }


    public void populateAxisOrderGeodetic(Connection conn) throws SQLException{
         String geodeticLongLatSRSsDBSQL = null;
         OraclePreparedStatement geodeticLongLatSRSsDBStmt = null;
         OracleResultSet geodeticLongLatSRSsDBRS = null;
         String srid = null;
       try {
       
      // An SRID is kept only if it is geodetic and reverse_axis_order returns 1 for it.
      geodeticLongLatSRSsDBSQL = "select srid from cs_srs where sdo_cs.reverse_axis_order(srid) = 1 and srid in (select srid from mdsys.geodetic_srids)";
       geodeticLongLatSRSsDBStmt = (OraclePreparedStatement)conn.prepareStatement(geodeticLongLatSRSsDBSQL);
       logger.finest("CacheManager.populateAxisOrderGeodetic DB Command :  " + geodeticLongLatSRSsDBSQL);
       geodeticLongLatSRSsDBRS= (OracleResultSet)geodeticLongLatSRSsDBStmt.executeQuery();
       while (geodeticLongLatSRSsDBRS.next()) {
           if (geodeticLongLatSRSsDBRS.getString(1) != null){
                srid = geodeticLongLatSRSsDBRS.getString(1);
                // The value is always "1", so the map acts as a set of SRIDs. Entries are never
                // removed here, and calling this again only re-adds the same keys.
                axisOrderGeodetic.put(srid,Integer.toString(1));              
                }
       }  
       } catch (SQLException se) {
            throw se;
        } finally {
            if (geodeticLongLatSRSsDBRS != null) {
                geodeticLongLatSRSsDBRS.close();
            }
            if (geodeticLongLatSRSsDBStmt!=null) {
                geodeticLongLatSRSsDBStmt.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,geodeticLongLatSRSsDBSQL,true);
        }
    
    }

   
    /**
     * Removes all cached metadata of the given feature table / feature type.
     */
    public void unloadFeature(String ownerName, String tableName, String namespace) {
        // The writer lock keeps readers from seeing a feature type that is only partly removed.
        // The finally block releases it even if a removal throws.
        writerMDLock();
        try {
            // Table-level caches are keyed "owner.table", while feature type caches use namespace,
            // NS_SEP and table name.
            String tableFullName = ownerName+"."+tableName;
            featuretableColumnIndex.remove(tableFullName);
            featuretableMandatoryAttrs.remove(tableFullName);
            featuretableMandatoryTags.remove(tableFullName);
            String ftNameFull = namespace + CacheConstants.NS_SEP + tableName;
            featureTypeAttrMap.remove(ftNameFull);
            featureTypeAttrs.remove(ftNameFull);
            featureTypeSRS.remove(ftNameFull);
            featureTypeTable.remove(ftNameFull);
            featureTypeTableMap.remove(ftNameFull);
            featureTypeTags.remove(ftNameFull);
            ftPrimaryKeyType.remove(ftNameFull);
            // Collection.remove on the values view drops only one entry. If several ids map to
            // this name, the others stay.
            fIdFtNameMap.values().remove(ftNameFull);
        } finally {
            writerMDUnLock();
        }

    }

}
