/*
 * Keeps one CSWCacheManager in step with the database by running four checks in a fixed order on
 * each pass: record type metadata changes, record instance changes, domain changes, and the
 * capabilities template. The first three stages read an MDSYS log table, compare each row's
 * updateTS with the timestamp the manager holds for that key, reload only newer entries, and then
 * delete the log rows they consumed. The manager's metadata writer lock guards the metadata and
 * domain reloads, while each record type's data writer lock guards only that type's table reload.
 * The connection passed to the constructor serves every query, delete and commit, and it is the
 * same connection CSWCacheLoader stores for the cacheId.
 */
package oracle.spatial.csw;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Polls the MDSYS change-log tables every sync interval and reloads the matching parts of one
 * cache manager. Each pass reads a log table, reloads entries newer than the cached timestamp,
 * then deletes exactly the log rows it read, by ROWID, and commits. Any exception ends the pass,
 * and the loop sleeps for the sync interval before the next pass.
 */
public class CSWCacheSyncThread extends Thread
{
    static Logger logger =
        Logger.getLogger( "oracle.spatial.csw.CSWCacheSyncThread" );

    // Time delay in milliseconds to check if Cache needs to be refreshed
    int DEFAULT_CACHE_SYNC_INTERVAL = 10000;

    // Associated Cache Manager
    CSWCacheManager cacheManager = null;

    // DB connection for the cache
    protected Connection connection = null;

    /**
     * Only stores the manager and connection; no polling happens until start(), which
     * CSWCacheLoader calls only after the cache reports it is loaded and the caller asked for
     * syncing.
     */
    public CSWCacheSyncThread
        (
        CSWCacheManager cacheManager,
        Connection connection
        )
    {
        this.cacheManager = cacheManager;
        this.connection = connection;
    }

    /**
     * The while(true) loop below has no exit; an Exception thrown anywhere in a pass is caught,
     * printed and followed by a sleep, so another pass always follows.
     */
    public void run()
    {
        // Statement and result-set handles are declared outside the loop so the catch block can
        // close whatever a failed stage left open; pstmt and selectSql are reused by every query
        // and by every short-form delete.
        PreparedStatement deleteTSStmt = null;
        String deleteTS_Sql = null;
        ResultSet rset = null;
        OraclePreparedStatement pstmt = null;
        String selectSql = null;
        OracleResultSet oraResultSet = null;
        // Queue of log-row ROWIDs read by the current stage; each stage replaces it after its
        // query runs, and the delete that follows removes exactly these rows.
        ArrayList deletedRowIds = new ArrayList();

        String cacheSyncIntervalStr =
            WSProperties.getProperty( "CSW_CACHE_SYNC_INTERVAL" );
        int actualCacheSyncInterval = 0;
        // The property is read once per thread start and taken as milliseconds; when it is absent
        // the 10000 ms default gives a 10 second pause. A non-numeric value throws
        // NumberFormatException here, before the loop and outside any catch, which ends the
        // thread.
        if ( cacheSyncIntervalStr == null )
            actualCacheSyncInterval = DEFAULT_CACHE_SYNC_INTERVAL;
        else
            actualCacheSyncInterval = new Integer( cacheSyncIntervalStr ).intValue();

        while ( true )
        {
            try
            {
                // -- get all the updated record types from CSW_RecordTableMDUpdated$
                boolean mdWriterLockGranted = false;
                try
                {
                    // Get the info about the records inserted and attributes updated
                    selectSql = "select recordTypeNSUrl, recordTypeName, updateTS, rowId from " +
                        "mdsys.CSW_recordTableMDUpdated$ ";
                    // Stage 1 reads every row of the type-metadata log with no filter; rows newer
                    // than the cache are reloaded, and all rows read, newer or not, are queued for
                    // deletion.
                    pstmt = ( OraclePreparedStatement )
                        connection.prepareStatement( selectSql );
                    logger.finest( "DB Command: " + selectSql );
                    oraResultSet = ( OracleResultSet ) pstmt.executeQuery();
                    // The queue is replaced only after the query succeeds; if the query throws,
                    // control goes to the catch and the delete is skipped, so an older queue is
                    // never used for deletion.
                    deletedRowIds = new ArrayList();

                    // Iterate through each record type and its respective column
                    // information that has been recently added or modified
                    while ( oraResultSet.next() )
                    {
                        // The metadata writer lock is taken only when the first log row arrives,
                        // so an empty log blocks no reader; the flag lets the finally block
                        // release the lock only when it was taken.
                        if ( !mdWriterLockGranted )
                        {
                            cacheManager.writerMDLock();
                            mdWriterLockGranted = true;
                        }

                        String rtNsUrl = oraResultSet.getString( 1 );
                        String rtName = oraResultSet.getString( 2 );
                        Timestamp updateTS = oraResultSet.getTimestamp( 3 );
                        // The ROWID is queued before the timestamp test so that log rows the cache
                        // already covers are still purged.
                        deletedRowIds.add( oraResultSet.getROWID( 4 ).stringValue() );
                        // The cached timestamp is keyed by namespace URL, NS_SEP and name. A
                        // missing key means no load is recorded, so the type is reloaded; an equal
                        // timestamp is not after the cached one and is skipped. Example: cached
                        // 10:00:00 and logged 10:00:05 reloads, while both at 10:00:05 does not.
                        Timestamp lastUpdateTS =
                            ( Timestamp )
                                cacheManager.getLastRecTypeUpdateTS().
                                    get( rtNsUrl + CacheConstants.NS_SEP + rtName );

                        // We need to refresh only if the current time stamp of the
                        // record being reloaded is after the time stamp of the version
                        // of this record type currently in the cache.
                        if ( ( lastUpdateTS == null ) ||
                            updateTS.after( lastUpdateTS ) )
                        {
                            // Load table information
                            cacheManager.loadCSWTypeInfo( connection, rtNsUrl, rtName, false );
                        }
                    }
                }
                finally
                {
                    // The lock is released before the closes, so a failing close cannot leave
                    // readers blocked.
                    if ( mdWriterLockGranted )
                        cacheManager.writerMDUnLock();

                    if ( oraResultSet != null )
                        oraResultSet.close();

                    if ( pstmt != null )
                        pstmt.close();

                    Util.WLSClearStatement( connection, selectSql, true );
                }

                // Delete all the used records from the MDUpdated table
                Datum[] rowPointersList = null;
                String whereClause = "";
                ArrayList bindParams = new ArrayList();
                ARRAY rowPointers = null;
                ArrayDescriptor arrayDes;

                // Each stage's delete builds two forms of the ROWID list from the same queue: an
                // MDSYS.ROWPOINTERLIST array for the bulk form and an OR chain with one VARCHAR
                // bind item per ROWID for the short form. Example: three queued ROWIDs give "
                // t.rowId = ?  OR  t.rowId = ?  OR  t.rowId = ? " and three bind items in queue
                // order.
                arrayDes = ArrayDescriptor.createDescriptor
                    ( "MDSYS.ROWPOINTERLIST", connection );
                rowPointersList = new Datum[deletedRowIds.size()];
                for ( int i = 0; i < deletedRowIds.size(); i++ )
                {
                    rowPointersList[i] =
                        new CHAR( ( String ) deletedRowIds.get( i ),
                            CHAR.DEFAULT_CHARSET );

                    if ( i != 0 )
                    {
                        whereClause += " OR ";
                    }

                    whereClause += " t.rowId = ? ";
                    CacheItem cacheItemParam = new CacheItem();
                    cacheItemParam.setType( java.sql.Types.VARCHAR );
                    cacheItemParam.setContent
                        ( ( ( CHAR ) rowPointersList[i] ).getString() );
                    bindParams.add( cacheItemParam );
                }

                // The array is built even for an empty queue; the size checks below then skip both
                // deletes.
                rowPointers = new ARRAY( arrayDes, connection, rowPointersList );

                // More than CacheConstants.MAX_ROWS ROWIDs switches to one array bind tested by
                // sdo_csw_process.isRowIdIn, so the statement keeps a single marker however many
                // rows there are; MAX_ROWS or fewer use the OR chain. An empty queue runs no
                // delete and no commit.
                if ( deletedRowIds.size() > CacheConstants.MAX_ROWS )
                {
                    try
                    {
                        deleteTS_Sql = " delete from mdsys.CSW_recordTableMDUpdated$ t " +
                            "where sdo_csw_process.isRowIdIn(t.rowId,?) = 1";
                        deleteTSStmt = connection.prepareStatement( deleteTS_Sql );

                        deleteTSStmt.setObject( 1, rowPointers );

                        logger.finest( "DB Command: " + deleteTS_Sql );
                        if ( rowPointers == null )
                        {
                            logger.finest( "Parameter 1 : null" );
                        }
                        else
                        {
                            logger.finest( "Parameter 1(length):  " + rowPointers.length() );
                            logger.finest( "Parameter 1 Content (BEGIN)" );
                            Datum[] elements = rowPointers.getOracleArray();
                            for ( int i = 0; i < rowPointers.length(); i++ )
                            {
                                logger.finest( elements[i].stringValue() );
                            }

                            logger.finest( "Parameter 1 Content (END)" );
                        }

                        deleteTSStmt.executeUpdate();
                    }
                    finally
                    {
                        if ( deleteTSStmt != null )
                            deleteTSStmt.close();

                        Util.WLSClearStatement( connection, deleteTS_Sql, true );
                    }
                    // The commit follows the statement's finally, so it runs only when
                    // executeUpdate succeeded; a failure skips the commit and the rest of the
                    // pass.
                    connection.commit();
                }
                else if ( deletedRowIds.size() > 0 )
                {
                    try
                    {
                        // The short-form delete reuses pstmt and selectSql, whose query statement
                        // the finally above already closed and cleared.
                        selectSql = " delete from mdsys.CSW_recordTableMDUpdated$ t where ";
                        selectSql += whereClause;
                        pstmt = ( OraclePreparedStatement ) connection.
                            prepareStatement( selectSql );
                        // bindParams holds the VARCHAR items in the same order as the ? markers of
                        // the OR chain they must fill.
                        cacheManager.bindInputParams
                            ( connection, pstmt, bindParams );

                        logger.finest( "DB Command: " + selectSql );
                        WSProperties.logBindParams( logger, bindParams );

                        pstmt.executeUpdate();
                    }
                    finally
                    {
                        if ( pstmt != null )
                            pstmt.close();

                        Util.WLSClearStatement( connection, selectSql, true );
                    }
                    connection.commit();
                }

                // -- get all the updated records from CSW_RecordTableUpdated$
                try
                {
                    // Stage 2 reads the record-instance log; column 4 (rowList) lists ROWIDs of
                    // changed rows in the record table, and when it is null the code reloads the
                    // whole table for that type.
                    selectSql = " select recordTypeNsUrl, recordTypeName, updateTS, rowList, rowId from " +
                        "mdsys.CSW_recordTableUpdated$ ";

                    pstmt = ( OraclePreparedStatement ) connection.
                        prepareStatement( selectSql );
                    logger.finest( "DB Command: " + selectSql );

                    oraResultSet = ( OracleResultSet ) pstmt.executeQuery();
                    deletedRowIds = new ArrayList();

                    // Iterate through each record type and its respective column
                    // information that has been recently added or modified
                    while ( oraResultSet.next() )
                    {
                        // Row ids to reload for this record type only
                        ArrayList recordList = new ArrayList();
                        // The ROWID list, its bind items and whereClause are rebuilt for each log
                        // row, so one record type's condition never carries into the next.
                        ArrayList recordListBindParams = new ArrayList();
                        whereClause = "";

                        String rtNsUrl = oraResultSet.getString( 1 );
                        String rtName = oraResultSet.getString( 2 );
                        Timestamp updateTS = oraResultSet.getTimestamp( 3 );
                        ARRAY updatedRowIds = null;

                        if ( oraResultSet.getObject( 4 ) != null )
                        {
                            // The ARRAY is kept as is so the large-list branch can pass it
                            // unchanged as a single bind.
                            updatedRowIds = JDBCUtil.safeCastARRAY( oraResultSet, 4 );
                            Datum[] rowIdsList = updatedRowIds.getOracleArray();
                            String rowId;
                            for ( int i = 0; i < rowIdsList.length; i++ )
                            {
                                rowId = ( ( CHAR ) rowIdsList[i] ).getString();
                                recordList.add( rowId );

                                if ( i != 0 )
                                    whereClause += " OR ";
                                whereClause += " t.rowId = ? ";

                                CacheItem cacheItemParam = new CacheItem();
                                cacheItemParam.setType( java.sql.Types.VARCHAR );
                                cacheItemParam.setContent( ( ( CHAR ) rowIdsList[i] ).getString() );
                                recordListBindParams.add( cacheItemParam );
                            }
                        }

                        // The later delete removes the log row's own ROWID from column 5, not the
                        // record-table ROWIDs listed in rowList.
                        deletedRowIds.add( oraResultSet.getROWID( 5 ).stringValue() );

                        // Instance timestamps come from a map separate from the type-metadata
                        // timestamps, with the same namespace, NS_SEP, name key and the same
                        // newer-than test.
                        Timestamp lastUpdateTS =
                            ( Timestamp ) cacheManager.getLastRecInstUpdateTS().
                                get( rtNsUrl + CacheConstants.NS_SEP + rtName );

                        // We need to refresh only if the current time stamp of the
                        // record being reloaded is after the time stamp of the version
                        // of this record type currently in the cache.
                        if ( ( lastUpdateTS == null ) ||
                            updateTS.after( lastUpdateTS ) )
                        {
                            // Lock the entire table while the required set of
                            // rows is reloaded
                            cacheManager.writerDataLock( rtNsUrl +
                                CacheConstants.NS_SEP +
                                rtName );
                            // The data writer lock for this record type covers only loadTable and
                            // is released in finally even when loading throws.
                            try
                            {
                                // More than MAX_ROWS listed ROWIDs bind the whole ARRAY to
                                // isRowIdIn; up to MAX_ROWS use the OR chain with one bind per
                                // ROWID; a null rowList reloads the full table in either branch.
                                // Example: two listed ROWIDs with MAX_ROWS above two give
                                // loadTable " t.rowId = ?  OR  t.rowId = ? " and two binds. A
                                // non-null but empty array passes an empty condition and no binds.
                                if ( recordList.size() >
                                    CacheConstants.MAX_ROWS )
                                {
                                    if ( oraResultSet.getObject( 4 ) != null )
                                    {
                                        ArrayList argList = new ArrayList();
                                        CacheItem cacheItemParam =
                                            new CacheItem();
                                        cacheItemParam.
                                            setType( java.sql.Types.ARRAY );
                                        cacheItemParam.setContent
                                            ( updatedRowIds );
                                        argList.add( cacheItemParam );

                                        // The extra condition has exactly one marker, filled by
                                        // the single ARRAY-typed CacheItem in argList.
                                        cacheManager.loadTable(
                                            rtNsUrl,
                                            rtName,
                                            connection,
                                            " sdo_csw_process.isRowIdIn(t.rowId, ?) = 1 ",
                                            argList );
                                    }
                                    else
                                    {
                                        cacheManager.loadTable
                                            ( rtNsUrl, rtName, connection );
                                    }
                                }
                                else
                                {
                                    if ( oraResultSet.getObject( 4 ) != null )
                                    {
                                        cacheManager.loadTable(
                                            rtNsUrl, rtName, connection,
                                            whereClause, recordListBindParams );
                                    }
                                    else
                                    {
                                        cacheManager.loadTable
                                            ( rtNsUrl, rtName, connection );
                                    }
                                }
                            }
                            finally
                            {
                                // Release the table lock
                                cacheManager.writerDataUnLock( rtNsUrl +
                                    CacheConstants.NS_SEP +
                                    rtName );
                            }
                        }
                    }
                }
                finally
                {
                    if ( oraResultSet != null )
                        oraResultSet.close();

                    if ( pstmt != null )
                        pstmt.close();

                    Util.WLSClearStatement( connection, selectSql, true );
                }

                // Stage 2's consumed log rows are deleted by the same array-or-chain choice as
                // stage 1; whereClause and bindParams are reset because stage 2 reused whereClause
                // for each log row.
                arrayDes = ArrayDescriptor.createDescriptor
                    ( "MDSYS.ROWPOINTERLIST", connection );

                rowPointersList = new Datum[deletedRowIds.size()];
                whereClause = "";
                bindParams = new ArrayList();

                for ( int i = 0; i < deletedRowIds.size(); i++ )
                {
                    rowPointersList[i] =
                        new CHAR( ( String ) deletedRowIds.get( i ),
                            CHAR.DEFAULT_CHARSET );
                    if ( i != 0 )
                        whereClause += " OR ";
                    whereClause += " t.rowId = ? ";

                    CacheItem cacheItemParam = new CacheItem();
                    cacheItemParam.setType( java.sql.Types.VARCHAR );
                    cacheItemParam.setContent
                        ( ( ( CHAR ) rowPointersList[i] ).getString() );
                    bindParams.add( cacheItemParam );
                }

                rowPointers = new ARRAY( arrayDes, connection, rowPointersList );

                // The threshold here counts log rows read in stage 2, not the sizes of their
                // rowList arrays.
                if ( deletedRowIds.size() > CacheConstants.MAX_ROWS )
                {
                    try
                    {
                        deleteTS_Sql = " delete from mdsys.CSW_recordTableUpdated$ t " +
                            "where sdo_csw_process.isRowIdIn(t.rowId,?) = 1";
                        deleteTSStmt = connection.prepareStatement( deleteTS_Sql );

                        deleteTSStmt.setObject( 1, rowPointers );

                        logger.finest
                            ( "DB Command: " + deleteTS_Sql );
                        if ( rowPointers == null )
                        {
                            logger.finest( "Parameter 1 : null" );
                        }
                        else
                        {
                            logger.finest( "Parameter 1(length):  " + rowPointers.length() );
                            logger.finest( "Parameter 1 Content (BEGIN)" );
                            Datum[] elements = rowPointers.getOracleArray();
                            for ( int i = 0; i < rowPointers.length(); i++ )
                            {
                                logger.finest( elements[i].stringValue() );
                            }

                            logger.finest( "Parameter 1 Content (END)" );
                        }

                        deleteTSStmt.executeUpdate();
                    }
                    finally
                    {
                        if ( deleteTSStmt != null )
                            deleteTSStmt.close();

                        Util.WLSClearStatement( connection, deleteTS_Sql, true );
                    }
                    connection.commit();
                }
                else if ( deletedRowIds.size() > 0 )
                {
                    try
                    {
                        selectSql = " delete from mdsys.CSW_recordTableUpdated$ t where ";
                        selectSql += whereClause;
                        pstmt = ( OraclePreparedStatement ) connection.
                            prepareStatement( selectSql );
                        cacheManager.bindInputParams
                            ( connection, pstmt, bindParams );

                        logger.finest( "DB Command: " + selectSql );
                        WSProperties.logBindParams( logger, bindParams );

                        pstmt.executeUpdate();
                    }
                    finally
                    {
                        if ( pstmt != null )
                            pstmt.close();

                        Util.WLSClearStatement( connection, selectSql, true );
                    }
                    connection.commit();
                }

                //
                // Look if the domain info needs to be reloaded
                //
                mdWriterLockGranted = false;
                try
                {
                    // Stage 3 checks domain changes keyed by the numeric record type id rather
                    // than by the namespace and name pair.
                    selectSql = "select recordTypeId, updateTS, rowId  from MDSYS.CSW_recordDomainUpdated$";
                    pstmt = ( OraclePreparedStatement )
                        connection.prepareStatement( selectSql );
                    logger.finest( "DB Command: " + selectSql );
                    oraResultSet = ( OracleResultSet ) pstmt.executeQuery();
                    deletedRowIds = new ArrayList();

                    while ( oraResultSet.next() )
                    {
                        Integer recTypeId = new Integer( oraResultSet.getInt( 1 ) );
                        Timestamp updateTS = oraResultSet.getTimestamp( 2 );

                        deletedRowIds.add( oraResultSet.getROWID( 3 ).stringValue() );

                        // Here the ROWID is queued before the lock check; as in stage 1, every row
                        // read is queued and the lock is taken once, on the first row.
                        if ( !mdWriterLockGranted )
                        {
                            cacheManager.writerMDLock();
                            mdWriterLockGranted = true;
                        }
                        Timestamp lastUpdateTS =
                            ( Timestamp ) cacheManager.getLastDomainUpdateTS().get( recTypeId );

                        if ( ( lastUpdateTS == null ) ||
                            updateTS.after( lastUpdateTS ) )
                        {
                            // A newer or unrecorded domain timestamp reloads domain info for that
                            // one record type id only, not for all types.
                            cacheManager.loadCSWDomainInfo( connection, recTypeId.intValue() );
                        }
                    }
                }
                finally
                {
                    if ( mdWriterLockGranted )
                        cacheManager.writerMDUnLock();

                    if ( oraResultSet != null )
                        oraResultSet.close();

                    if ( pstmt != null )
                        pstmt.close();
                    Util.WLSClearStatement( connection, selectSql, true );
                }

                // Delete all the used records from the DomainUpdated table
                arrayDes = ArrayDescriptor.createDescriptor
                    ( "MDSYS.ROWPOINTERLIST", connection );
                // Fresh arrays and binds are built for the domain log delete, with the same
                // MAX_ROWS choice as the earlier stages.
                rowPointersList = new Datum[deletedRowIds.size()];
                whereClause = "";
                bindParams = new ArrayList();

                for ( int i = 0; i < deletedRowIds.size(); i++ )
                {
                    rowPointersList[i] =
                        new CHAR( ( String ) deletedRowIds.get( i ),
                            CHAR.DEFAULT_CHARSET );
                    if ( i != 0 )
                        whereClause += " OR ";
                    whereClause += " t.rowId = ? ";

                    CacheItem cacheItemParam = new CacheItem();
                    cacheItemParam.setType( java.sql.Types.VARCHAR );
                    cacheItemParam.setContent
                        ( ( ( CHAR ) rowPointersList[i] ).getString() );
                    bindParams.add( cacheItemParam );
                }

                rowPointers = new ARRAY( arrayDes, connection, rowPointersList );

                if ( deletedRowIds.size() > CacheConstants.MAX_ROWS )
                {
                    try
                    {
                        deleteTS_Sql = " delete from mdsys.CSW_recordDomainUpdated$ t " +
                            "where sdo_csw_process.isRowIdIn(t.rowId,?) = 1";
                        deleteTSStmt = connection.prepareStatement( deleteTS_Sql );

                        deleteTSStmt.setObject( 1, rowPointers );

                        logger.finest( "DB Command :  delete from mdsys.CSW_recordDomainUpdated$ t " +
                            "where sdo_csw_process.isRowIdIn(t.rowId,?) = 1" );
                        if ( rowPointers == null )
                        {
                            logger.finest( "Parameter 1 : null" );
                        }
                        else
                        {
                            logger.finest( "Parameter 1(length):  " + rowPointers.length() );
                            logger.finest( "Parameter 1 Content (BEGIN)" );
                            Datum[] elements = rowPointers.getOracleArray();
                            for ( int i = 0; i < rowPointers.length(); i++ )
                            {
                                logger.finest( elements[i].stringValue() );
                            }

                            logger.finest( "Parameter 1 Content (END)" );
                        }

                        deleteTSStmt.executeUpdate();
                    }
                    finally
                    {
                        if ( deleteTSStmt != null )
                            deleteTSStmt.close();

                        Util.WLSClearStatement( connection, deleteTS_Sql, true );
                    }
                    connection.commit();
                }
                else if ( deletedRowIds.size() > 0 )
                {
                    try
                    {
                        selectSql = " delete from mdsys.CSW_recordDomainUpdated$ t where ";
                        selectSql += whereClause;
                        pstmt = ( OraclePreparedStatement ) connection.
                            prepareStatement( selectSql );
                        cacheManager.bindInputParams
                            ( connection, pstmt, bindParams );
                        logger.finest( "DB Command : " + selectSql );
                        WSProperties.logBindParams( logger, bindParams );

                        pstmt.executeUpdate();
                    }
                    finally
                    {
                        if ( pstmt != null )
                            pstmt.close();

                        Util.WLSClearStatement( connection, selectSql, true );
                    }
                    connection.commit();
                }

                // Now we need to check if the capabilities document needs to be
                // reloaded

                try
                {
                    // Stage 4 has no log table: it reads the capabilities row directly, looks only
                    // at the first row returned, and deletes and commits nothing.
                    selectSql = " select LASTCAPABILITYINFOUPDTS, " +
                        "CAPABILITIESINFOTMPL from MDSYS.CSW_CapabilitiesInfo$";
                    pstmt = ( OraclePreparedStatement )
                        connection.prepareStatement( selectSql );
                    logger.finest( "DB Command : " + selectSql );
                    oraResultSet = ( OracleResultSet ) pstmt.executeQuery();

                    if ( oraResultSet.next() )
                    {
                        Timestamp updateTS = oraResultSet.getTimestamp( 1 );
                        Timestamp lastUpdateTS =
                            cacheManager.getCapabilitiesUpdateTS();

                        // The template is replaced only when the stored timestamp is newer than
                        // the cached one or none is cached; a null OPAQUE column leaves the cached
                        // document unchanged.
                        if ( ( lastUpdateTS == null ) ||
                            updateTS.after( lastUpdateTS ) )
                        {
                            OPAQUE opaque = oraResultSet.getOPAQUE( 2 );
                            if ( opaque != null )
                            {
                                // The OPAQUE value is wrapped as XMLType to obtain a DOM, and the
                                // cast requires that DOM to be an
                                // oracle.xml.parser.v2.XMLDocument.
                                XMLType xml = XMLType.createXML( opaque );
                                XMLDocument doc = ( ( oracle.xml.parser.v2.XMLDocument )
                                ( xml.getDocument() ) );
                                cacheManager.setCapabilitiesInfo( doc );
                            }
                        }
                    }
                }
                finally
                {
                    if ( oraResultSet != null )
                        oraResultSet.close();

                    if ( pstmt != null )
                        pstmt.close();

                    Util.WLSClearStatement( connection, selectSql, true );
                }

                // Wait before making the next check
                sleep( actualCacheSyncInterval );
            }
            catch ( Exception e )
            {
                // Closes any handles a failed stage left open; a failure during this cleanup is
                // printed and does not stop the retry.
                try
                {
                    if ( rset != null )
                        rset.close();

                    if ( deleteTSStmt != null )
                        deleteTSStmt.close();

                    Util.WLSClearStatement( connection, deleteTS_Sql, true );

                    if ( oraResultSet != null )
                        oraResultSet.close();

                    if ( pstmt != null )
                        pstmt.close();

                    Util.WLSClearStatement( connection, selectSql, true );
                }
                catch ( Exception e1 )
                {
                    e1.printStackTrace( System.err );
                }
                // The pass is abandoned at the failing stage, so later stages wait for the next
                // pass, and log rows not yet deleted are read again then.
                e.printStackTrace( System.err );

                // Wait before retrying after a failed pass
                try
                {
                    // This sleep keeps a failing database from being polled in a tight loop; an
                    // InterruptedException here, or one from the end-of-pass sleep caught above,
                    // is printed and the loop goes on.
                    sleep( actualCacheSyncInterval );
                }
                catch ( InterruptedException ie )
                {
                    ie.printStackTrace( System.err );
                }
            }
        }
    }
}
