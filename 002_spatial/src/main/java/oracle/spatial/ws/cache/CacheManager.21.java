package oracle.spatial.ws.cache;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import org.w3c.dom.Node;

/**
 * The CacheManager caches Metadata and FeatureType related information.
 * 
 * For each Feature Type, information is cached in a Hashtable.
 */
public class CacheManager {
  static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");
  /**
   * Maps a feature type name to its per-type Hashtable of cached values.
   */
  Hashtable      featureTypeTable = new Hashtable<String, Hashtable>();
  /**
   * Maps a feature type id to its feature type name.
   */
  Hashtable      fIdFtNameMap     = new Hashtable<Integer,String>();
  /**
   * Maps a feature type name to its owner.table string, which getFeatureTypes compares against.
   */
  Hashtable      featureTypeTableMap   = new Hashtable<String,String>();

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
}
