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
    public synchronized void readerMDLock()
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
    public synchronized void readerMDUnLock()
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
    public synchronized void writerMDLock()
    {
        // Also excludes readers, because the first reader has to take this same lock before
        // reading.
        this.writeMDLock.lock();
    }
    
    // Lock/UnLock MD writing
    public synchronized void writerMDUnLock()
    {
         this.writeMDLock.releaseLock();
    }
    
    // lock data
    public synchronized void readerDataLock(String ftName)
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
    public synchronized void readerDataUnLock(String ftName)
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
    public synchronized void writerDataLock(String ftName)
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
    public synchronized void writerDataUnLock(String ftName)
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
}
