package oracle.spatial.wfs;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheManager;
import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.Node;

/**
 * This is the central processor portion of WFS implementation. This class has
 * all the necessary methods to process the incoming requests. All WFS
 * operations like Get Capabilities, Describe Feature Type, Get Feature, Lock
 * Feature, Transaction has respective processor methods in this class, which
 * parses the incoming XML document, creates various entities to query roles
 * objects and passes it to the appropriate Database Handler class.
 */
public class WFSProcessor{

	static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSProcessor");

	/**
	 * unsets lock conditions in roles associated with the row fetched
	 * 
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param lockId
	 *            lock identifier for locked rows
	 * @param featureType
	 *            represents name of the featuretype
	 * @param lookupArray
	 *            ids to be unlocked, keyed by "user.table"
	 * @throws SQLException
	 *             due to any retrieval problem
	 * @throws DataException
	 *             due to any null exception
	 * @throws CacheException
	 *             due to cache group invocations
	 */
	static void unLockRows(Connection conn, WFSRequest request, String lockId,
			String featureType, Hashtable lookupArray) throws SQLException,
			DataException, CacheException {
		logger.finest("In UnLockRows : " + lookupArray.size());
		String tableAlias = "t";
		ArrayList lockArray = new ArrayList();
		Hashtable lkHt = lookupArray;

		boolean isMTableViewFeatureType =
				request.getCacheManager().isMTableViewFeatureType(featureType);

		// for unLockRowsById
		String featureTableUserName;
		String featureTableName;

		Enumeration e = lkHt.keys();
		// one entry per feature table, each key in the form "user.table"
		while (e.hasMoreElements()) {
			String featureTableKey = (String) e.nextElement();
			logger.finest("featureTypeTable : " + featureTableKey);
			// Each key must contain a "." or substring throws. The user is the text before the
			// first dot and the table is everything after it, so "APP.ROADS" gives user "APP" and
			// table "ROADS", and "APP.A.B" gives table "A.B".
			featureTableUserName =
					featureTableKey.substring(0,
							featureTableKey.indexOf("."));
			featureTableName =
					featureTableKey.substring(featureTableKey.indexOf(".") + 1);

			lockArray = (ArrayList) lkHt.get(featureTableKey);
			// Tables with a null or empty id list are skipped, so no unlock call is made for them.
			if (lockArray != null && lockArray.size() > 0) {
				// M-table views take key columns per view table (keyed by "user.table"). Other
				// feature types use one key set for the whole feature type, chosen by whether the
				// keys are formatted and whether the type is a single-table view.
				if (isMTableViewFeatureType) {
					ArrayList formattedViewTablePKCols = null;

					if (request.getCacheManager().isFormattedFTPKCols(
							featureType)) {
						formattedViewTablePKCols =
								request.getCacheManager()
										.getFormattedViewTablekeys(
												featureType, featureTableKey);
					} else {
						formattedViewTablePKCols =
								request.getCacheManager().getTableKeys(
										featureType, featureTableKey);
					}

					ARRAY rowIds =
							WFSUtil
									.convertArrayListToRowPointerList(
											lockArray, conn);

					// The "N" releaseAll value unlocks only the listed row ids, not every row held
					// by the lock.
					unLockRowsById(conn, request, lockId, featureTableUserName,
							featureTableName, tableAlias, WFSUtil
									.convertArrayListToStringList(
											formattedViewTablePKCols, conn),
							"N", rowIds);
				}
				else {
					ArrayList formattedTablePKCols = null;

					if (request.getCacheManager().isFormattedFTPKCols(
							featureType)) {
						if (request.getCacheManager().isSingleTableView(
								featureType)) {
							formattedTablePKCols =
									request.getCacheManager()
											.getSingleTableViewFeatureTypeFormattedKeyCols(
													featureType);
						} else {
							formattedTablePKCols =
									request.getCacheManager()
											.getFeatureTypeFormattedKeyCols(
													featureType);
						}
					} else {
						if (request.getCacheManager().isSingleTableView(
								featureType)) {
							formattedTablePKCols =
									request.getCacheManager()
											.getSingleTableViewFeatureTypePKCols(
													featureType);
						} else {
							formattedTablePKCols =
									request.getCacheManager()
											.getPrimaryKeyCols(featureType);
						}
					}

					ARRAY rowIds =
							WFSUtil
									.convertArrayListToRowPointerList(
											lockArray, conn);
					unLockRowsById(conn, request, lockId, featureTableUserName,
							featureTableName, tableAlias, WFSUtil
									.convertArrayListToStringList(
											formattedTablePKCols, conn),
							"N", rowIds);
				}
			}
		}
	}

	/**
	 * Unsets lock condition on the rows represented by idStrings.
	 * Works for both MTable and Single-Table View based feature types.
	 * 
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param lock_ID
	 *            lock identifier
	 * @param featureTableUserName
	 *            datastore user/creator of the table
	 * @param featureTableName
	 *            table that needs to be queried for lock conditions
	 * @param tableAlias
	 *            the alias representing tha table
	 * @param keyCols
	 *            Key/Primary Key column(s)
	 * @param releaseAll
	 *            is yes, then UNSET is called without rowID
	 * @param idStrings
	 *            id(s) that needs to be processed
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws DataException
	 *             due to any null exceptions
	 * @throws CacheException
	 *             due to cache group invocations
	 */
	static void unLockRowsById(Connection conn, WFSRequest request,
			String lock_ID, String featureTableUserName,
			String featureTableName, String tableAlias, ARRAY keyCols,
			String releaseAll, ARRAY idStrings) throws SQLException,
			DataException, CacheException {
		OracleCallableStatement prepStmt = null;

		String dBCommand = null;
		try {
			// The statement text is assigned before prepareCall. If preparation fails, the finally
			// block still has the text to clear from the statement cache.
			dBCommand =
					" begin MDSYS.SDO_WFS_LOCK.unLockRowsById(?, ?, ?, ?, ?, ?, ?) ; end;";
			prepStmt =
					(OracleCallableStatement) conn.prepareCall(dBCommand);
			logger.finest(dBCommand);
			prepStmt.setString(1, lock_ID);
			logger.finest("tokenId : " + lock_ID);
			prepStmt.setString(2, featureTableUserName);
			logger.finest("featureTableUSer: " + featureTableUserName);
			prepStmt.setString(3, featureTableName);
			logger.finest("featureTableName: " + featureTableName);
			prepStmt.setString(4, tableAlias);
			prepStmt.setARRAY(5, keyCols);
			// releaseAll "Y" means UNSET runs without the row ids; "N" limits it to idStrings.
			prepStmt.setString(6, releaseAll);
			prepStmt.setARRAY(7, idStrings);

			logger
					.finest("DB Command :  begin MDSYS.SDO_WFS_LOCK.unLockRowsById(?, ?, ?, ?, ?, ?, ?); end;");
			logger.finest("Parameter 1 :" + lock_ID);
			logger.finest("Parameter 2: " + featureTableUserName);
			logger.finest("Parameter 3: " + featureTableName);
			logger.finest("Parameter 4: " + tableAlias);
			// A null array is logged as null instead of being dereferenced; a non-null array is
			// logged element by element.
			if (keyCols == null) {
				logger.finest("Parameter 5 : null");
			} else {
				logger.finest("Parameter 5(length):  " + keyCols.length());
				logger.finest("Parameter 5 Content (BEGIN)");
				Datum[] elements = (keyCols.getOracleArray());
				for (int i = 0; i < keyCols.length(); i++) {
					logger.finest(elements[i].stringValue());
				}
				logger.finest("Parameter 5 Content (END)");
			}
			logger.finest("Parameter 6: N");
			if (idStrings == null) {
				logger.finest("Parameter 7 : null");
			} else {
				logger.finest("Parameter 7(length):  " + idStrings.length());
				logger.finest("Parameter 7 Content (BEGIN)");
				Datum[] elements = (idStrings.getOracleArray());
				for (int i = 0; i < idStrings.length(); i++) {
					logger.finest(elements[i].stringValue());
				}
				logger.finest("Parameter 7 Content (END)");
			}

			prepStmt.execute();
		} finally {
			if (prepStmt != null) {
				prepStmt.close();
			}

			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, dBCommand, false);
		}
	}

	/**
	 * lockRowsById internal API for GetFeature request. 1. Works for any
	 * feature type, single-table view/M-table views. 2. An implied release_all
	 * parameter is also associated with the API.
	 * 
	 * @param newLock
	 *            flag representing creation of new lock
	 * @param filter
	 *            filter node
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param response
	 *            GetFeatureResponse object
	 * @param needNewLock
	 *            flag for creating new lock
	 * @param featureType
	 *            name of the features that needs to be queried
	 * @param featuresArray
	 *            Array of feature attributes
	 * @param rowsToBeReturned
	 *            max no of rows to be return
	 * @param keyValuesNativeDType
	 *            represents the rows that has been locked.
	 * @param query
	 *            Query object
	 * @param onlyTobeLocked
	 *            result set of rows that has been locked
	 * @param validate
	 *            performs validation for each fid(s)
	 * @param entityLocked
	 *            entity that has been locked
	 * @param isMTableViewFeatureType
	 *            whether the feature type is an M-table view feature type
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws DataException
	 *             due to any null exception
	 * @throws CacheException
	 *             due to cache group invocations
	 * @throws WFSException
	 *             due to WFS exceptions
	 */
	static void lockRowsById(boolean newLock, Node filter, Connection conn,
			WFSRequest request, GetFeatureResponse response, boolean needNewLock,
			String featureType, ArrayList featuresArray, int rowsToBeReturned,
			ArrayList keyValuesNativeDType, Query query, 
			ArrayList onlyTobeLocked,
			boolean validate, ArrayList entityLocked, boolean isMTableViewFeatureType)
			throws SQLException, DataException, CacheException,
			WFSException {
		String lockId = null;
		if (!needNewLock){
			lockId = response.getLockId();
		}
		// A one-element array serves as an in/out parameter. It starts as the response's existing
		// lock id, or null when a new lock is needed, and holds the generated id after the call.
		String[] lockIdHolder = new String[1];
		lockIdHolder[0] = lockId;
		GetFeatureRequest _FReq = (GetFeatureRequest ) request.getRequest();
		// An expiry of 0 in the request means none was given, and the default applies.
		int lockExpiry = WFSConstants.LOCKEXPIRY;
		if (_FReq.getExpiry() != 0) {
			lockExpiry = new Integer(_FReq.getExpiry());
		}
		// All or nothing by default. For M-table views the mode becomes partial ("N") when
		// rowsToBeReturned limits the fetch, since only a subset of the matching rows is locked.
		String releaseAll = "Y";
		ArrayList keyCollAlreadyLocked = new ArrayList();
		if (isMTableViewFeatureType == true) {
			if (rowsToBeReturned > -1) { // not all the rows fetched
				releaseAll = "N";
			}
			lockRowsByIdMTableInternal(newLock, filter, conn, request,
					needNewLock, featureType, featuresArray,
					rowsToBeReturned, keyValuesNativeDType, keyCollAlreadyLocked,
					query, null, //lock
					null, //update
					null, //delete
					lockIdHolder,
					lockExpiry, releaseAll, onlyTobeLocked, true
					/* createNSAttr */, null/* fid Hashtable */);
		}else {
			lockRowsByIdInternal(newLock, filter, conn, request,
					needNewLock, featureType, featuresArray,
					rowsToBeReturned, keyValuesNativeDType, keyCollAlreadyLocked,
					query, null, //lock
					null, //update
					null, //delete
					lockIdHolder,
					lockExpiry, releaseAll, onlyTobeLocked, true
					/* createNSAttr */, null/* fid Hashtable */, validate, entityLocked);
		}
		// The new lock id is copied back only when one was requested; an existing lock id is left
		// as it was.
		if (needNewLock) {
			// Also set the generated Lock_ID in the Reponse Object...
			response.setLockId(lockIdHolder[0]);
		}
	}

	static void lockRowsById(boolean newLock, Node filter, Connection conn,
			WFSRequest request, TransactionResponse response,
			boolean needNewLock, String featureType,
			ArrayList featuresArray, UpdateRequest updateRequest,
			DeleteRequest deleteRequest, int rowsToBeReturned,
			ArrayList keyValuesNativeDType, Query query,
			ArrayList onlyTobeLocked, boolean validate, ArrayList entityLocked,
			boolean isMTableViewFeatureType)
			throws SQLException, DataException, CacheException,
			WFSException {
		// lock id to be passed
		String lockIdHolderOutRef = null;
		if (!needNewLock) {
			lockIdHolderOutRef = response.getLockId();
		}
		String[] lockIdHolder =
				new String[1];
		lockIdHolder[0] = lockIdHolderOutRef;
		// Third step: specify other parameters
		int lockExpiry = WFSConstants.LOCKEXPIRY;
		String releaseAll = "Y";
		ArrayList keyCollAlreadyLocked =
				new ArrayList();
		if (isMTableViewFeatureType == true) {
			lockRowsByIdMTableInternal(newLock, filter, conn, request,
					needNewLock, featureType, featuresArray,
					rowsToBeReturned, keyValuesNativeDType, keyCollAlreadyLocked,
					query, null, updateRequest, deleteRequest, lockIdHolder, // locked_id
					lockExpiry, releaseAll, onlyTobeLocked, true, null);
		} else {
			lockRowsByIdInternal(newLock, filter, conn, request,
					needNewLock, featureType, featuresArray,
					rowsToBeReturned, keyValuesNativeDType, keyCollAlreadyLocked, //out ref
					query, null, updateRequest, deleteRequest, lockIdHolder, // pass to outside with returned value
					lockExpiry, releaseAll, onlyTobeLocked, true, null, validate, entityLocked);
		}
		// Also set the generated Lock_ID in the Reponse Object...
		if (needNewLock) {
			// Concatenating with "" stores the text "null" if no id came back.
			response.setLockId("" + lockIdHolder[0]);
		}
	}

	/**
	 * lockRowsById internal API for Lock Request. 1. Works for any feature
	 * type, single-table view/m-table views. 2. An implied release_all
	 * parameter is also associated with the API.
	 * 
	 * @param lock
	 *            Lock object
	 * @param conn
	 *            Connection to DB Server
	 * @param response
	 *            LockFeatureResponce object
	 * @param request
	 *            WFSRequest object
	 * @param needNewLock
	 *            flag for creating new lock
	 * @param validate
	 *             performs validation for each fid(s) 
	 * @param entityLocked
	 *             name of the entity which has been locked
	 * @param isMTableViewFeatureType
	 *            whether the feature type is an M-table view feature type
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws DataException
	 *             due to any null exception
	 * @throws CacheException
	 *             due to cache group invocations
	 * @throws WFSException
	 *             due to WFS exceptions
	 */
	static void lockRowsById(Lock lock, Connection conn,
			LockFeatureResponse response, WFSRequest request,
			boolean needNewLock, boolean validate, ArrayList entityLocked,
			boolean isMTableViewFeatureType)
			throws SQLException, DataException, CacheException,
			WFSException {
		// lock id to be passed
		String lockIdHolderOutRef = null;
		if (!needNewLock) {
			lockIdHolderOutRef = response.getLockId();
		}
		String[] lockIdHolder =
				new String[1];
		lockIdHolder[0] = lockIdHolderOutRef;
		// Third step: specify other parameters
		LockFeatureRequest _FReq =
				(LockFeatureRequest ) request.getRequest();
		int lockExpiry = WFSConstants.LOCKEXPIRY;
		if (_FReq.getExpiry() != 0){
			lockExpiry = new Integer(_FReq.getExpiry());
		}
		// -1 means no row limit, so every matching feature is considered for locking.
		int noOfRowsToBeReturned = -1;//if -1 then fetches all rows
		String featureType = lock.getTypeName();
		ArrayList featuresArray = request.getRootAttrs();
		ArrayList idsLocked = new ArrayList();
		ArrayList idsNotLocked = new ArrayList();
		if (_FReq.getExpiry() != 0){
			lockExpiry = new Integer(_FReq.getExpiry());
		}
		// A missing lockAction and "ALL" both mean all or nothing ("Y"); any other value allows a
		// partial lock ("N"), where lockable fids are locked and the rest are reported.
		String releaseAll;
		String lockAction = _FReq.getLockAction();
		if (lockAction == null){
			releaseAll = "Y";
		}
		else if (lockAction.equals("ALL")){//unless all the fid's are locked lock cannot be granted to an unlockable fid.
			releaseAll = "Y";
		}
		else{
			releaseAll = "N";
		}
		if (isMTableViewFeatureType == true) {
					try{
			// newLock is passed as false here. idsLocked and idsNotLocked are filled by the callee
			// and drive the response below.
			lockRowsByIdMTableInternal(false, lock.getFilter(), conn, request,
					needNewLock, featureType, featuresArray,
					noOfRowsToBeReturned, idsLocked, idsNotLocked, null, lock, null,
					null, lockIdHolder, lockExpiry, releaseAll, null, true, null);
					}
					catch(SQLException sqlEx){
						// A lock failure is swallowed only for partial locking, where releaseAll
						// is "N" and at least one id could not be locked; the ids that could not
						// be locked are then reported instead. For "ALL", or when no id was
						// refused, the SQLException propagates.
						if (releaseAll != null && !releaseAll.equals("Y") && idsNotLocked.size() != 0){
							//partial locking: ignore the failure and report the ids not locked
						}
						else{
							throw sqlEx;
						}
					}
		} else {
			try{
			lockRowsByIdInternal(false, lock.getFilter(), conn, request,
					needNewLock, featureType, featuresArray,
					noOfRowsToBeReturned, idsLocked, idsNotLocked, null, lock, null,
					null, lockIdHolder, // pass to outside with returned value
					lockExpiry, releaseAll, null, true, null, validate, entityLocked);
			}
			catch(SQLException sqlEx){
				// Same rule as the M-table branch: a failure is tolerated only for partial locking
				// with some ids refused; otherwise it is rethrown.
				if (releaseAll != null && !releaseAll.equals("Y") && idsNotLocked.size() != 0){
					//partial locking: ignore the failure and report the ids not locked
				}
				else{
					throw sqlEx;
				}
			}
		}
		// Also set the generated Lock_ID in the Reponse Object...
		if (needNewLock) {
			response.setLockId(lockIdHolder[0]);
		}
		//set id's locked and not locked

		if (releaseAll.equals("N") || (!releaseAll.equals("N") && ((request.getVersion() != null) && request.getVersion().equals("1.1.0")))){
			XMLElement featLocked = null;
			for (int i = 0; i < idsLocked.size(); i++){
				String fid = (String)idsLocked.get(i);
				// The container is read back from the response on each pass and created only when
				// absent. All fids then go under one wfs:FeaturesLocked element rather than one
				// element per fid.
				featLocked = response.getFeatureLocked();
				if (featLocked == null){
					featLocked = 
						(XMLElement)
						response.getXMLDocument().createElementNS(
								CacheConstants.WFS_URL, "wfs:FeaturesLocked");
				}
				response.setFeatureLocked(featLocked);
				XMLElement featId = 
					(XMLElement)
					response.getXMLDocument().createElementNS(
							CacheConstants.OGC_URL, "ogc:FeatureId");
				featLocked.appendChild(featId);
				featId.setAttribute("fid", fid);
			}
			for (int i = 0; i < idsNotLocked.size(); i++){
				String fid = (String)idsNotLocked.get(i);
				// The same reuse applies here: all refused fids share a single
				// wfs:FeaturesNotLocked element.
				XMLElement featNotLocked = response.getFeatureNotLocked();
				if (featNotLocked == null){
					featNotLocked = 
						(XMLElement)
						response.getXMLDocument().createElementNS(
								CacheConstants.WFS_URL, "wfs:FeaturesNotLocked");
				}
				response.setFeatureNotLocked(featNotLocked);
				XMLElement featId = 
					(XMLElement)
					response.getXMLDocument().createElementNS(
							CacheConstants.OGC_URL, "ogc:FeatureId");
				featNotLocked.appendChild(featId);
				featId.setAttribute("fid", fid);
			}
		}
	}

	/**
	 * Fetch the rows for the corresponding transactions in the document
	 * 
	 * @param x
	 *            XML Node
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param updateRequest
	 *            UpdateRequest object
	 * @param deleteRequest
	 *            DeleteRequest object
	 * @param featureType
	 *            name of the features that needs to be queried
	 * @param lockArray
	 *            Array of locked rows
	 * @param useXMLTable
	 *            If use Oracle function to parse incoming OGC filter
	 * @param filters
	 *            hold any list of filters used in describe feature type.
	 * @param mTableViewFeatureType
	 *            boolean value indicating that the feature type is
	 *            MTableViewFeatureType or not
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws CacheException
	 *             due to cache group invocations
	 * @throws WFSException
	 *             due to WFS exceptions
	 * @throws DataException
	 *             General context oracle environment.
	 * @return Hashtable containing rows to be removed(for deletion) in the document
	 * 
	 */
	static Hashtable getIdsToBeUnLocked(Node x, Connection conn,
			WFSRequest request, UpdateRequest updateRequest,
			DeleteRequest deleteRequest, String featureType,
			ArrayList lockArray, boolean useXMLTable, ArrayList filters,
			boolean mTableViewFeatureType) throws SQLException, DataException,
			CacheException, WFSException {
		Hashtable lookupArray = null;
		// M-table views return one id list per view table. Other feature types return a single
		// list under the feature table name.
		if (mTableViewFeatureType == true) {
			lookupArray =
					getIdsToBeUnLockedMTable(x, conn, request,
							updateRequest, deleteRequest, featureType,
							lockArray);
			return lookupArray;
		} else {
			lookupArray =
					getIdsToBeUnLocked(x, conn, request, updateRequest,
							deleteRequest, featureType, lockArray,
							useXMLTable, filters);
			return lookupArray;
		}
	}

	/**
	 * Fetch the rows for the corresponding transactions in the document
	 * 
	 * @param x
	 *            XML Node
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param updateRequest
	 *            UpdateRequest object
	 * @param deleteRequest
	 *            DeleteRequest object
	 * @param featureType
	 *            name of the features that needs to be queried
	 * @param lockArray
	 *            Array of locked rows
	 * @param useXMLTable
	 *            If use Oracle function to parse incoming OGC filter
	 * @param filters
	 *            hold any list of filters used in describe feature type.
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws CacheException
	 *             due to cache group invocations
	 * @throws WFSException
	 *             due to WFS exceptions
	 * @throws DataException
	 *             General context oracle environment.
	 * @return Hashtable containing rows to be removed(for deletion) in the document
	 * 
	 */
	static Hashtable getIdsToBeUnLocked(Node x, Connection conn,
			WFSRequest request, UpdateRequest updateRequest,
			DeleteRequest deleteRequest, String featureType,
			ArrayList lockArray, boolean useXMLTable, ArrayList filters)
			throws SQLException, DataException, CacheException, WFSException {
		Hashtable lockTable = getCollInfoList(null, null, updateRequest,
				deleteRequest);
		String alias = "t";
		ArrayList lookupArray = new ArrayList();
		ArrayList bindValueParams = new ArrayList();
		// The where clause is built first because it fills bindValueParams; these values are bound
		// later when the query runs.
		String whereClause =
				request.getCacheManager().generateWhereClause(conn, x,
						featureType, alias, lockArray,
						bindValueParams, request.getScopedNSList(),
						useXMLTable, filters, lockTable);
		String featureTableName =
				request.getCacheManager().getFeatureTableName(featureType);
		String dBCommand = " select ";
		Hashtable ftTable =
				request.getCacheManager().getFeatureTypeTable();
		// The feature type must have an entry in the feature type table, or ftBO is null and the
		// next line throws.
		Hashtable ftBO = (Hashtable ) ftTable.get(featureType);
		String pkeyVal = (String ) ftBO.get(WFSConstants.PRIMARY_KEY);
		// The primary key property holds one or more column names joined by PK_SEPARATOR. Two
		// columns ID1 and ID2 give " select t.ID1, t.ID2 from <table> t".
		StringTokenizer st =
				new StringTokenizer(pkeyVal, CacheConstants.PK_SEPARATOR);
		int loopCount = 1;
		ArrayList primaryKeyColAry = new ArrayList();
		while (st.hasMoreTokens()) {
			String pkCol = st.nextToken();
			if (loopCount != 1) {
				dBCommand += ", ";
			}
			dBCommand += alias + "." + pkCol;
			loopCount++;
			primaryKeyColAry.add(pkCol);
		}
		dBCommand += " from " + featureTableName + " " + alias;
		// Add xmlTable clause if requested
		if (useXMLTable == true) {
			dBCommand += " , ";
			dBCommand +=
					request.getCacheManager().generateXMLTableClause(
							featureType, filters);
			dBCommand += " v ";
		}
		// construct the spatial collection from clause
		if (lockTable != null &&
		    lockTable.get(featureType) != null) {
			dBCommand += " , ";
			dBCommand +=
					((WSSpatialCollectionInfo ) lockTable
							.get(featureType)).generateFromClauseSegment();
		}
		if (whereClause != null) {
			dBCommand += " where " + whereClause;
		}
		processResultSetContent(conn, request, lookupArray, null, false,
				dBCommand, bindValueParams, primaryKeyColAry,
				featureType);

		Hashtable lookupArrays =
				new Hashtable();
		logger.finest("lookupArray Size() : " + lookupArray.size());
		// When no rows match, an empty table is returned, never null, and the delete request is
		// not updated.
		if (lookupArray.size() == 0) {
			return lookupArrays;
		}
		// here we associate a featuretableName which would be used
		// to process delete later
		lookupArrays.put(featureTableName, lookupArray);
		if (deleteRequest != null) {
			deleteRequest.setDeleteCacheRows(lookupArray);
		}
		return lookupArrays;
	}

	/**
	 * Lookup IDS la M-Table.
	 * 
	 * @param x
	 *            Node Object
	 * @param conn
	 *            Connection to DB Server
	 * @param request
	 *            WFSRequest object
	 * @param updateRequest
	 *            UpdateRequest object
	 * @param deleteRequest
	 *            DeleteRequest object
	 * @param featureType
	 *            name of the features that needs to be queried
	 * @param lockArray
	 *            Array of locked rows
	 * @throws SQLException
	 *             due to any retrieval problems
	 * @throws CacheException
	 *             due to cache group invocations
	 * @throws WFSException
	 *             due to WFS exceptions
	 * @throws DataException
	 *             General context oracle environment.
	 * @return Hashtable containing rows to be removed(for deletion) in the document
	 */
	static Hashtable getIdsToBeUnLockedMTable(Node x, Connection conn,
			WFSRequest request, UpdateRequest updateRequest,
			DeleteRequest deleteRequest, String featureType,
			ArrayList lockArray) throws SQLException, DataException,
			CacheException, WFSException {
		String alias = "t";
		ArrayList bindValueParams = new ArrayList();
		request.getCacheManager().generateWhereClause(conn, x,
				featureType, alias, lockArray, bindValueParams,
				request.getScopedNSList());
		// Element 0 holds the row pointers of the matching rows, and element 1 holds the key
		// column values passed on to getKeyValParams.
		ARRAY[] idsToBeLocked =
				getIdsToBeLocked(false, x, conn, request, featureType,
						lockArray, false, null,
						null,
						null,
						new ArrayList(),
						false, null);
		ARRAY idsToBeLockedRowP =
				idsToBeLocked[0];
		ARRAY keyCollInputParam = (idsToBeLocked[1]);
		// The delete request receives the rows of the whole feature type; the per-table split is
		// built below.
		ArrayList deleteArray =
				getArray(idsToBeLockedRowP);
		if (deleteRequest != null) {
			deleteRequest.setDeleteCacheRows(deleteArray);
		}
		ArrayList viewTables =
				request.getCacheManager().getViewTables(featureType);
		request.getCacheManager().getFeatureTableName(featureType);
		ArrayList primaryKeyCols =
				request.getCacheManager().getPrimaryKeyCols(featureType);
		// Loop over all the view tables to collect the keys of each one
		Hashtable idsToDeleteHT =
				new Hashtable();
		for (int i = 0; i < viewTables.size(); i++) {
			String nextTab = (String ) viewTables.get(i);
			ArrayList tabKeys =
					request.getCacheManager()
							.getViewTableKeys(featureType, nextTab);
			// A view table without its own keys falls back to the feature type's primary key
			// columns.
			if (tabKeys == null) {
				tabKeys = primaryKeyCols;
			}
			ArrayList featurePrimaryKeyCols =
					request.getCacheManager()
							.getTableKeys(featureType, nextTab);
			getSQLParams(featurePrimaryKeyCols, conn);
			// The result holds one entry per view table, keyed by the view table name.
			idsToDeleteHT.put(nextTab,
					getArray(getKeyValParams(tabKeys, featurePrimaryKeyCols,
							keyCollInputParam, idsToBeLockedRowP, conn)));
		}
		return idsToDeleteHT;
	}

	/**
	 * Fetches the fids in String format.
	 * 
	 * @param featureTableName
	 *            table that needs to be queried for fids.
	 * @param conn
	 *            Connection to DB Server
	 * @param dBCommand
	 *            SQL query that needs to be processed
	 * @param bindValueParams
	 *            bind parameters for the query to be processed
	 * @param request
	 *            WFSRequest object
	 * @return String containing fids as specified in the WFS spec
	 * @throws SQLException
	 *             due to any retrieval exceptions
	 */
	public static String getFidStrVal(String featureTableName, Connection conn,
			String dBCommand, ArrayList bindValueParams, WFSRequest request)
			throws SQLException {
		String ret = null;
		OraclePreparedStatement prepStmt = null;
		OracleResultSet rs = null;
		try {
			prepStmt =
					(OraclePreparedStatement ) conn.prepareStatement(dBCommand);
			request.getCacheManager().bindInputParams(conn,
					prepStmt, bindValueParams);
			logger.finest("DBCommand: " + dBCommand);
			WSProperties.logBindParams(logger, bindValueParams);
			rs = (OracleResultSet ) prepStmt.executeQuery();
			// Only the first column of the first row is read. With no rows the method returns
			// null.
			if (rs.next()) {
				ret = rs.getString(1);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (prepStmt != null) {
				prepStmt.close();
			}
			// Cleanup runs whether or not the query succeeded, after the result set and the
			// statement are closed.
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn,
				dBCommand, true);
		}
		return ret;
	}

	/**
	 * Replaces quote in each entry of list if found.
	 * 
	 * @param list
	 *            ArrayList containing the entry that needs to be processed
	 * @return ArrayList containing quote replaced if any
	 */
	public static ArrayList replaceQuote(ArrayList list) {
		if (list == null) {
			return null;
		}
		// A new list is returned and the input is not modified. Entries must be Strings; null
		// entries stay null.
		ArrayList tmp =
				new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			tmp.add(replaceQuoteStr((String ) list.get(i)));
		}
		return tmp;
	}

	/**
	 * Doubles every single quote in the string.
	 * 
	 * @param in
	 *            String that needs to be processed
	 * @return String containing processed contents of 'in'
	 */
	public static String replaceQuoteStr(String in) {
		if (in == null) {
			return null;
		}
		// Each single quote becomes two, so "it's" becomes "it''s" and can sit inside a SQL string
		// literal.
		return in.replaceAll("\'", "\'\'");
	}

	/**
	 * Compares whether a property is a spatial property.
	 * 
	 * @param currNode
	 *            Node
	 * @return true if a property is spatial otherwise false.
	 */
	public static boolean isSpatialProperty(Node currNode) {
		// The node's grandparent is tested; for example, the text of a PropertyName sits two
		// levels below a BBOX element. Nodes with fewer than two ancestors are not spatial.
		if (currNode.getParentNode() != null &&
		    currNode.getParentNode().getParentNode() != null) {
			Node pNode = currNode.getParentNode().getParentNode();
			String uri = pNode.getNamespaceURI();
			String localName = pNode.getLocalName();
			logger.finest("In isSpatialProperty :" + uri +
			                   " : " + localName);
			// A grandparent with no namespace or no local name cannot match an OGC operator.
			if (localName == null || uri == null) {
				return false;
			}
			// The grandparent matches only when both the local name and the namespace agree; a
			// same-named element in another namespace is rejected.
			if ((localName.equals(CacheConstants.BBOX_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.EQUALS_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.CONTAINS_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.CROSSES_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.DISJOINT_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.INTERSECTS_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.OVERLAPS_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.TOUCHES_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.WITHIN_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.BEYOND_TAG) &&
			     uri.equals(CacheConstants.OGC_URL)) ||
			    (localName.equals(CacheConstants.DWITHIN_TAG) &&
			     uri.equals(CacheConstants.OGC_URL))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes a trailing array position ("[n]") from a node value.
	 * 
	 * @param nodeValue
	 *            node value that needs to be processed
	 * @return null if nodeValue is null, otherwise the node value without
	 *         its trailing position
	 */
	static String removeEndArrBraces(String nodeValue) {
		if (nodeValue == null) {
			return null;
		}
		String nVal = nodeValue;
		// Only a single trailing position is removed, and only when the value ends with "]".
		// "a/b[2]" becomes "a/b", "a[1][2]" becomes "a[1]", and "a[1]/b" is unchanged.
		if (nodeValue.endsWith("]") &&
		    nodeValue.lastIndexOf("[") != -1) {
			nVal =
					nodeValue.substring(0, nodeValue.lastIndexOf("["));
		}
		return nVal;
	}

	/**
	 * HELPER FUNCTION.
	 * 
	 * @param valNode
	 *            Node
	 * @param cacheManager
	 *            CacheManager object
	 * @param nsDefns
	 *            ArrayList of namespace list for the feature type
	 * @param scopedNSList
	 *            namespace list in the current scope
	 * @param featureType
	 *            name of the feature type
	 * @return boolean. True if Spatial collection property else false
	 */
	public static boolean isSpatialCollectionProperty(Node valNode,
			CacheManager cacheManager, ArrayList nsDefns,
			Hashtable scopedNSList, String featureType) {
		// The path is compared after three steps: the trailing position is removed, namespace
		// prefixes are expanded, and the result is normalized. Only then can it equal the
		// normalized patterns held for the feature type.
		ArrayList normalNSDefns =
				populateNameSpaceDefnList(nsDefns);
		logger.finest("In isSpatialCollectionProperty valNode.getNodeValue(): " +
		                   valNode.getNodeValue());
		String pathWithoutEndArrBraces =
				removeEndArrBraces(valNode.getNodeValue());
		logger.finest("In isSpatialCollectionProperty pathWithoutEndArrBraces: " +
		                   pathWithoutEndArrBraces);
		String expandedPath = null;
		// The parent node is passed so prefixes declared on the enclosing element can be resolved.
		expandedPath =
				expandNSPath(pathWithoutEndArrBraces, "", normalNSDefns,
						cacheManager, scopedNSList, valNode.getParentNode());
		logger.finest("In isSpatialCollectionProperty expandedPath : " +
		                   expandedPath);
		String normalizedPath =
				getNormalizedPath(cacheManager, expandedPath);
		logger.finest("In isSpatialCollectionProperty normalized Path: " +
		                   normalizedPath);
		ArrayList xpathList =
				cacheManager
						.getNormalizedSpatialCollPathList(featureType);
		// With no patterns for the feature type the result is false. Otherwise the first exact
		// match in any pattern group returns true.
		if (xpathList != null) {
			for (int j = 0; j < xpathList.size(); j++) {
				ArrayList yyy =
						(ArrayList ) xpathList.get(j);
				for (int y = 0; y < yyy.size(); y++) {
					String normalPattern =
							(String ) yyy.get(y);
					logger.finest("normalPattern : " +
					                   normalPattern);
					if (normalPattern.equals(normalizedPath)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
