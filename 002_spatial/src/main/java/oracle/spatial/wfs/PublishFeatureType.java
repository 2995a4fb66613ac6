/*
 * Publishes a WFS feature type into Oracle database metadata. It inserts a catalog row and creates
 * a per-type feature table with one geometry column per spatial path occurrence, plus a sequence,
 * geometry metadata, spatial and XML indexes, collection tables, a role and grants, then asks the
 * database to generate record processing logic. The longest publishFeatureType overload does the
 * work by writing one anonymous PL/SQL block as text, whose '?' placeholders are matched in order
 * by values collected in an ArrayList, followed by smaller blocks that find the new type again by
 * name and namespace URL. Every shorter overload supplies default arguments and ends in that
 * longest one. Another entry point reads a featureTypeMd XML document through XPath, turns
 * prefixed paths into namespace-qualified paths with a table of xmlns declarations, loads two XML
 * documents from URLs and then calls the longest overload; a SQLException during publishing drops
 * the feature type, commits and is rethrown.
 */
package oracle.spatial.wfs;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.CollectionPathInfo;
import oracle.spatial.ws.GeomMetaInfo;
import oracle.spatial.ws.Path;
import oracle.spatial.ws.PathElement;
import oracle.spatial.ws.PathInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static, so no instance state is shared between calls; every piece of state lives
 * in the arguments, the local buffers of a call and the database itself.
 */
public class PublishFeatureType 
{
	/**
	 * Written to only from the three catch blocks: the core publisher, the metadata-document entry
	 * point and the namespace walker.
	 */
	static Logger logger = Logger.getLogger("oracle.spatial.wfs.PublishFeatureType");
  
  /**
   * Stored in the catalog row's version column whenever wfsVersions is null, which covers every
   * overload whose signature has no versions list.
   */
  private static String DEFAULT_WFS_VERSION = "1.0.0";
  
  /**
   * Calls only Object's constructor; the class is used through its static methods.
   */
  public PublishFeatureType() throws WFSException
  {
    super();
  }

  /**
   * Publishes with the XSD kept in the catalog row (no reference id), spatial indexes and lock
   * registration on, no numeric or index paths, no XML index, no feature collection name, GML3
   * off, no collection paths, a single SRS namespace and the default WFS version.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList,
                                        String srsNS, 
                                        String srsNSAlias) throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, null, true, true, null, null, null,
                       false, null, null,false);  
  }

  /**
   * Same defaults as the overload without wfsVersions, but the given version list is joined with
   * dots and stored instead of the default version.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList,
                                        String srsNS, 
                                        String srsNSAlias,
                                        ArrayList<Integer> wfsVersions) 
    throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, null, true, true, null, null, null,
                       false, null, null, false, wfsVersions);
  }
  
  /**
   * Same defaults as the shortest overload, except that a non-null ftXSDRefId makes the core store
   * the XSD separately in WFS_ftXSDInfo$ under that id.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList,
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId) 
    throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, ftXSDRefId, true, true, null, null,
                       null, false, null, null,false);
  }

  /**
   * Reference id variant that also forwards the caller's WFS version list.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList,
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId,
                                        ArrayList<Integer> wfsVersions) 
    throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, ftXSDRefId, true, true, null, null,
                       null, false, null, null, false, wfsVersions);
  }
  
  /**
   * Lets the caller choose whether spatial indexes are built and whether the feature table is
   * registered for WFS locking; all later options keep their defaults.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList,
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId,
                                        boolean genSpatialIndex, 
                                        boolean lockEnable) 
    throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, ftXSDRefId, genSpatialIndex,
                       lockEnable, null, null, null, false, null, null,false);
  }
  
  /**
   * Index and lock flags as given, plus the caller's WFS version list; everything after lockEnable
   * stays at its default.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList,
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId,
                                        boolean genSpatialIndex, 
                                        boolean lockEnable,
                                        ArrayList<Integer> wfsVersions) 
    throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, ftXSDRefId, genSpatialIndex,
                       lockEnable, null, null, null, false, null, null, false,
                       wfsVersions);
  }

  /**
   * Adds numeric paths, index paths with their type rows and the XML index flag; the feature
   * collection name stays null, GML3 off, no collection paths and a single SRS namespace.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList,
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId,
                                        boolean genSpatialIndex, 
                                        boolean lockEnable, 
                                        ArrayList<PathInfo> wfsNumPaths,
                                        ArrayList<PathInfo> wfsIndexPaths,
                                        ArrayList<String[]> wfsIndexPathTypes, 
                                        boolean genXMLIndex) throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, ftXSDRefId, genSpatialIndex,
                       lockEnable, wfsNumPaths, wfsIndexPaths,
                       wfsIndexPathTypes, genXMLIndex, null, null,false);
  }
  
  /**
   * Index-path variant that also forwards the caller's WFS version list.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList,
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId,
                                        boolean genSpatialIndex, 
                                        boolean lockEnable, 
                                        ArrayList<PathInfo> wfsNumPaths,
                                        ArrayList<PathInfo> wfsIndexPaths,
                                        ArrayList<String[]> wfsIndexPathTypes,
                                        boolean genXMLIndex, 
                                        ArrayList<Integer> wfsVersions) 
    throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, ftXSDRefId, genSpatialIndex,
                       lockEnable, wfsNumPaths, wfsIndexPaths,
                       wfsIndexPathTypes, genXMLIndex, null, null, false,
                       wfsVersions);
  }

  /**
   * Adds the feature collection namespace and name and the GML3 flag; collection path info stays
   * null and hasMultSRSNS false, and the version defaults.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList, 
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId,
                                        boolean genSpatialIndex, 
                                        boolean lockEnable, 
                                        ArrayList<PathInfo> wfsNumPaths,
                                        ArrayList<PathInfo> wfsIndexPaths,
                                        ArrayList<String[]> wfsIndexPathTypes, 
                                        boolean genXMLIndex, 
                                        String featureCollectionNS, 
                                        String featureCollectionName, 
                                        boolean isGML3) throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, ftXSDRefId, genSpatialIndex,
                       lockEnable, wfsNumPaths, wfsIndexPaths,
                       wfsIndexPathTypes, genXMLIndex, featureCollectionNS,
                       featureCollectionName, isGML3, null,false);

  }

  /**
   * Feature-collection variant with the caller's WFS version list; collection paths are null and a
   * single SRS namespace is assumed.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList, 
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId,
                                        boolean genSpatialIndex, 
                                        boolean lockEnable, 
                                        ArrayList<PathInfo> wfsNumPaths,
                                        ArrayList<PathInfo> wfsIndexPaths,
                                        ArrayList<String[]> wfsIndexPathTypes, 
                                        boolean genXMLIndex, 
                                        String featureCollectionNS, 
                                        String featureCollectionName, 
                                        boolean isGML3, 
                                        ArrayList<Integer> wfsVersions) throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, ftXSDRefId, genSpatialIndex,
                       lockEnable, wfsNumPaths, wfsIndexPaths,
                       wfsIndexPathTypes, genXMLIndex, featureCollectionNS,
                       featureCollectionName, isGML3, null, false, wfsVersions);

  }
  
  /**
   * Adds collection path info, which makes the core create one collection table per path;
   * hasMultSRSNS stays false, so the per-geometry SRS collections are written as null.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList, 
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId,
                                        boolean genSpatialIndex, 
                                        boolean lockEnable, 
                                        ArrayList<PathInfo> wfsNumPaths,
                                        ArrayList<PathInfo> wfsIndexPaths,
                                        ArrayList<String[]> wfsIndexPathTypes, 
                                        boolean genXMLIndex, 
                                        String featureCollectionNS, 
                                        String featureCollectionName, 
                                        boolean isGML3, 
                                        CollectionPathInfo cpInfoArr) throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, ftXSDRefId, genSpatialIndex,
                       lockEnable, wfsNumPaths, wfsIndexPaths,
                       wfsIndexPathTypes, genXMLIndex, featureCollectionNS,
                       featureCollectionName, isGML3, cpInfoArr, false);

  }
  
  /**
   * Collection-path variant that also forwards the caller's WFS version list.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList, 
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId,
                                        boolean genSpatialIndex, 
                                        boolean lockEnable, 
                                        ArrayList<PathInfo> wfsNumPaths,
                                        ArrayList<PathInfo> wfsIndexPaths,
                                        ArrayList<String[]> wfsIndexPathTypes, 
                                        boolean genXMLIndex, 
                                        String featureCollectionNS, 
                                        String featureCollectionName, 
                                        boolean isGML3, 
                                        CollectionPathInfo cpInfoArr,
                                        ArrayList<Integer> wfsVersions) 
    throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, ftXSDRefId, genSpatialIndex,
                       lockEnable, wfsNumPaths, wfsIndexPaths,
                       wfsIndexPathTypes, genXMLIndex, featureCollectionNS,
                       featureCollectionName, isGML3, cpInfoArr, false,
                       wfsVersions);

  }

  /**
   * Adds the multiple-SRS-namespace flag and passes a null version list, so the default version is
   * stored.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList, 
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId,
                                        boolean genSpatialIndex, 
                                        boolean lockEnable, 
                                        ArrayList<PathInfo> wfsNumPaths,
                                        ArrayList<PathInfo> wfsIndexPaths,
                                        ArrayList<String[]> wfsIndexPathTypes, 
                                        boolean genXMLIndex, 
                                        String featureCollectionNS, 
                                        String featureCollectionName, 
                                        boolean isGML3, 
                                        CollectionPathInfo cpInfoArr,
                                        boolean hasMultSRSNS) 
    throws SQLException
  {
    publishFeatureType(conn, xsdType, schemaXml, docIdPaths, primarySpatialPath,
                       featureMemberNs, featureMemberName, ftNSUrl, ftName,
                       spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                       srsNS, srsNSAlias, ftXSDRefId, genSpatialIndex,
                       lockEnable, wfsNumPaths, wfsIndexPaths,
                       wfsIndexPathTypes, genXMLIndex, featureCollectionNS,
                       featureCollectionName, isGML3, cpInfoArr,
                       hasMultSRSNS, null);
  }

  /**
   * Publishes in stages. An optional first stage stores the XSD under ftXSDRefId; the second
   * builds and runs one PL/SQL block that fills collection variables, inserts the catalog row and
   * creates the feature table, its sequence, geometry metadata and indexes. Each later stage looks
   * the type id up again by ftName and ftNSUrl, so that pair must match exactly one catalog row,
   * because a PL/SQL SELECT INTO raises on zero or several rows. Those stages grant access,
   * register locking, create collection tables, a role, more grants and the processing logic.
   */
  public static void publishFeatureType(OracleConnection conn, XMLType xsdType,  
                                        XMLType schemaXml, 
                                        ArrayList<String> docIdPaths, 
                                        String primarySpatialPath,
                                        String featureMemberNs, 
                                        String featureMemberName, 
                                        String ftNSUrl, 
                                        String ftName, 
                                        ArrayList<PathInfo> spatialPaths, 
                                        ArrayList<PathInfo> mandatoryPaths,
                                        ArrayList<PathInfo> tsPaths, 
                                        ArrayList<GeomMetaInfo> gmInfoObjList, 
                                        String srsNS, 
                                        String srsNSAlias, 
                                        String ftXSDRefId,
                                        boolean genSpatialIndex, 
                                        boolean lockEnable, 
                                        ArrayList<PathInfo> wfsNumPaths,
                                        ArrayList<PathInfo> wfsIndexPaths,
                                        ArrayList<String[]> wfsIndexPathTypes, 
                                        boolean genXMLIndex, 
                                        String featureCollectionNS, 
                                        String featureCollectionName, 
                                        boolean isGML3, 
                                        CollectionPathInfo cpInfoArr,
                                        boolean hasMultSRSNS, 
                                        ArrayList<Integer> wfsVersions)
    throws SQLException 
  {
    // Statement for the optional XSD stage only; later stages use their own prepStmt variable.
    OraclePreparedStatement featureTypePStatement = null;
    // Holds the text of the statement most recently prepared, so each finally block can hand that
    // same text to WFSUtil.clearPreparedCallableStatementsfromWLS after closing the statement.
    String                  queryStr2 = null;
    
		try
		{
			// Runs only when both a reference id and an XSD are given; the XSD then lives in
			// WFS_ftXSDInfo$, and the catalog row below gets null in its XSD position and the
			// reference id in a later column.
			if (ftXSDRefId != null && xsdType != null)
			{
				try
				{
					// first delete. This is for refreshment.
					queryStr2="begin " +
							"delete from mdsys.WFS_ftXSDInfo$ where ftXSDRefId = ?; " +
							"insert into mdsys.WFS_ftXSDInfo$ values(?,?); " +
							"exception when others then null; " +
							"end; ";
					featureTypePStatement =
							(OraclePreparedStatement)conn.prepareStatement(queryStr2);
					// Positions 1 and 2 both take the reference id, one for the DELETE filter and
					// one for the first INSERT value; position 3 is the XSD document.
					featureTypePStatement.setString(1,ftXSDRefId);
					featureTypePStatement.setString(2,ftXSDRefId);
					featureTypePStatement.setObject(3,xsdType);
					featureTypePStatement.execute();
				} finally
				{
					if (featureTypePStatement != null)
						featureTypePStatement.close();
					// Every statement in this class is followed by this call with its text; here
					// it sits in the finally so it also runs when execute throws.
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, 
																												 queryStr2, true);
				}
			}
			//Publish FeatureType
			// write DML
			WFSAdmin.print("ftNsUrl : " + ftNSUrl + "\n");
			WFSAdmin.print("ftName  : " + ftName);
			// pubFTOp accumulates the main PL/SQL block and inputParams its bind values. Values go
			// into inputParams in exactly the order their '?' placeholders appear in pubFTOp,
			// because they are bound by position; a placeholder appended without its value, or a
			// value without its placeholder, shifts every later bind.
			StringBuffer pubFTOp = new StringBuffer("");
			ArrayList inputParams = new ArrayList();
			pubFTOp.append("declare ");
			// Each StringList starts empty and is grown with EXTEND before every indexed
			// assignment below, since assigning past the current count of a PL/SQL nested table
			// raises an error.
			pubFTOp.append("mandatoryCols mdsys.StringList := mdsys.StringList();");
			pubFTOp.append("spatialCols mdsys.StringList:= mdsys.StringList();");
			pubFTOp.append("numPaths mdsys.StringList:= mdsys.StringList();");
			pubFTOp.append("idxCols mdsys.StringList:= mdsys.StringList();");
			pubFTOp.append("idxColTypes mdsys.StringList:= mdsys.StringList();");
			// add docIds tables
			pubFTOp.append("docIds      mdsys.StringList:= mdsys.StringList();");
			// add TS stuff tables
			pubFTOp.append("tsCols      mdsys.StringList:= mdsys.StringList();");
			// add spatial info tables
			pubFTOp.append("collPathInfo mdsys.StringListList:= mdsys.StringListList();");
			// The Item variables are scratch rows: each is reset to a fresh StringList, filled,
			// then assigned into its StringListList slot, which copies it, once per outer entry.
			pubFTOp.append("collPathInfoItem mdsys.StringList;");
			pubFTOp.append("spGeomPInfo mdsys.StringListList:= mdsys.StringListList();");
			pubFTOp.append("spGeomPInfoItem mdsys.StringList;");
			pubFTOp.append("spArrGeomPInfo mdsys.StringListList:= mdsys.StringListList();");
			pubFTOp.append("spArrGeomPInfoItem mdsys.StringList;");
			pubFTOp.append("spatialPathArrSep      mdsys.StringList:= mdsys.StringList();");
			// featureTypeId names every object created below: table WFS_FT_<id>$, sequence
			// ft_<id>_sq$, the indexes, collection tables and the role.
			pubFTOp.append("featureTypeId number ;");
			// dmlStr holds each dynamic DDL statement or nested block before EXECUTE IMMEDIATE, so
			// every generated statement must fit within its declared length of 4000.
			pubFTOp.append("dmlStr varchar2(4000);"); 
			// currUser, the session user, qualifies every created object name, so the tables,
			// sequence and indexes are made in that user's schema.
			pubFTOp.append("currUser varchar2(30);");	// current db user
			pubFTOp.append(" begin ");
			// Taking the id from the ft_sq$ sequence inside the block keeps it out of Java; later
			// stages recover it through the catalog row.
			pubFTOp.append(" select mdsys.ft_sq$.nextval into featureTypeId from dual;");
			pubFTOp.append(" select user into currUser from dual;");
			//write input values to spatialCols,  np is input parms counter
			int np = 1;
			// npi numbers spatialPathArrSep entries independently of np, which numbers
			// spatialCols; np is reused after the insert to count geometry columns.
			int npi = 1;
			if(spatialPaths!=null){
				for(int i=0; i<spatialPaths.size(); i++){
					PathInfo pi = (PathInfo)spatialPaths.get(i);
					//if number of occurence is 1, don't append item type
					if(pi.getNumOfOccurrences()==1){
						pubFTOp.append("spatialCols.EXTEND;");
						pubFTOp.append("spatialCols(?) := ?;");
						inputParams.add(new Integer(np++));
						inputParams.add(pi.getPathContent());
					}else{
						for(int j=0;j<pi.getNumOfOccurrences(); j++){
							pubFTOp.append("spatialCols.EXTEND;");
							pubFTOp.append("spatialCols(?) := ?;");
							inputParams.add(new Integer(np++));
							inputParams.add(pi.getPathContent());
						}
						//put the array sepatrator info into pathSepInfo array
						if(pi.getPathSepInfo()!=null&&pi.getPathSepInfo().size()>0){
							// Separator rows are written only for multi-occurrence paths. Each
							// separator adds four consecutive spatialPathArrSep entries: the path
							// content, then elements 0, 1 and 2 of the separator array; two
							// separators on one path add eight entries, numbered on from wherever
							// npi stood.
							for(int j=0;j<pi.getPathSepInfo().size(); j++){
								String[] pathSepInfo = (String[])pi.getPathSepInfo().get(j);
								//if it's a list, then populate the pathSepInfo array, 1st element in
								//pathSepInfo array we'll the path name,2nd is startArrayIndex,
								//3rd is nextArrayIndex, 4th is separatorPath name
								pubFTOp.append("spatialPathArrSep.EXTEND;");
								pubFTOp.append("spatialPathArrSep(?) := ?;");
								inputParams.add(new Integer(npi++));
								inputParams.add(pi.getPathContent());
								pubFTOp.append("spatialPathArrSep.EXTEND;");
								pubFTOp.append("spatialPathArrSep(?) := ?;");
								inputParams.add(new Integer(npi++));
								inputParams.add(pathSepInfo[0]);
								pubFTOp.append("spatialPathArrSep.EXTEND;");
								pubFTOp.append("spatialPathArrSep(?) := ?;");
								inputParams.add(new Integer(npi++));
								inputParams.add(pathSepInfo[1]);
								pubFTOp.append("spatialPathArrSep.EXTEND;");
								pubFTOp.append("spatialPathArrSep(?) := ?;");
								inputParams.add(new Integer(npi++));
								inputParams.add(pathSepInfo[2]);
							}
						}
							
					}
				}
			}
			// tsCols holds pairs: each path's content in one slot and its path type in the next,
			// so two time-series paths fill slots 1 to 4.
			int np2 = 1;
			if(tsPaths!=null){
				for(int i=0; i<tsPaths.size(); i++){
					PathInfo pi = (PathInfo)tsPaths.get(i);
					pubFTOp.append("tsCols.EXTEND;");
					pubFTOp.append("tsCols(?) := ?;");
					inputParams.add(new Integer(np2++));
					inputParams.add(pi.getPathContent());
					pubFTOp.append("tsCols.EXTEND;");
					pubFTOp.append("tsCols(?) := ?;");
					inputParams.add(new Integer(np2++));
					inputParams.add(pi.getPathType());
				}
			}			
			// Mandatory paths each take one slot, numbered from 1 by np3.
			int np3 = 1;
			if(mandatoryPaths!=null){
				//write mandatory cols, np3 is counter
				for(int i=0; i<mandatoryPaths.size(); i++){
					PathInfo pi = (PathInfo)mandatoryPaths.get(i);
					pubFTOp.append("mandatoryCols.EXTEND;");
					pubFTOp.append("mandatoryCols(?) := ?;");
					inputParams.add(new Integer(np3++));
					inputParams.add(pi.getPathContent());
				  }
			}			
			

			// A null or empty docIdPaths stores a SQL NULL collection rather than an empty one;
			// numPaths, idxCols, idxColTypes and collPathInfo follow the same rule below, whereas
			// spatialCols, mandatoryCols and tsCols stay empty collections.
			if(docIdPaths!=null && docIdPaths.size()!=0){
				//write docIds table
				for(int i=0; i< docIdPaths.size(); i++){
					pubFTOp.append("docIds.EXTEND;");
					pubFTOp.append("docIds(?) := ?;");
					// Slot i+1 holds the i-th document id path, so no separate counter is needed.
					inputParams.add(new Integer(i+1));
					inputParams.add((String)docIdPaths.get(i));
				}
			}else{
				pubFTOp.append(" docIds := null; ");
			}
			
			int np4 = 1;
			// Each numeric path contributes only its path content, in list order.
			if(wfsNumPaths!=null && wfsNumPaths.size()!=0){
				for(int i=0; i<wfsNumPaths.size(); i++){
					PathInfo pi = (PathInfo)wfsNumPaths.get(i);
					//write numPaths
					pubFTOp.append("numPaths.EXTEND;");
					pubFTOp.append("numPaths(?) := ?;");
					inputParams.add(new Integer(np4++));
					inputParams.add(pi.getPathContent());
				}
			}else{
				pubFTOp.append(" numPaths := null; ");
			}
			
			int np5 = 1;
			// When index paths are present, wfsIndexPathTypes is read without a null check, so a
			// caller must pass a non-null types list with them. Both lists are read by position;
			// the secondary index DDL further down ties type row i to column indexCol<i>.
			if(wfsIndexPaths!=null && wfsIndexPaths.size()!=0){
				//write idxCols table
				for(int i=0; i<wfsIndexPaths.size(); i++){
					PathInfo pi = (PathInfo)wfsIndexPaths.get(i);
					pubFTOp.append("idxCols.EXTEND;");
					pubFTOp.append("idxCols(?) := ?;");
					inputParams.add(new Integer(np5++));
					inputParams.add(pi.getPathContent());
				}
				//write idxColTypes table
				int npi2 = 1;
				// Each type row fills three consecutive idxColTypes slots: data type name, format
				// and index code.
				for(int i=0; i<wfsIndexPathTypes.size(); i++){
					String[] pi = (String[])wfsIndexPathTypes.get(i);
					pubFTOp.append("idxColTypes.EXTEND;");
					pubFTOp.append("idxColTypes(?) := ?;");
					// Text and binds are written in two separate passes, so the placeholder order
					// must be mirrored exactly: the middle slot takes a value bind only when the
					// format is non-empty.
					pubFTOp.append("idxColTypes.EXTEND;");
					//pi[1] is the DataTypeFormat
					if(pi[1]!=null && !pi[1].equals("")){
						WFSAdmin.print("pi[1] is not NULL");
						pubFTOp.append("idxColTypes(?) := ?;");
					}else{
						WFSAdmin.print("pi[1] is NULL");
						pubFTOp.append("idxColTypes(?) := null;");
					}
					pubFTOp.append("idxColTypes.EXTEND;");
					pubFTOp.append("idxColTypes(?) := ?;");
					// Example: the row {"NUMBER", "", "1"} yields binds 1, "NUMBER", 2, 3, "1";
					// slot 2 binds only its index because its value is the literal null.
					inputParams.add(new Integer(npi2++));
					inputParams.add(pi[0]);
					inputParams.add(new Integer(npi2++));
					// Must test the same condition as the text pass above, or the value binds fall
					// out of step with the placeholders.
					if(pi[1]!=null && !pi[1].equals("")){
						inputParams.add(pi[1]);
					}
					inputParams.add(new Integer(npi2++));
					inputParams.add(pi[2]);
				}
			}else{
				// Both index collections are nulled together so the catalog row never has one
				// without the other.
				pubFTOp.append(" idxCols := null; ");
				pubFTOp.append(" idxColTypes := null; ");
			}
			
			// Each collection path becomes one row of collPathInfo holding all of that path's
			// collection path contents.
			if(cpInfoArr!=null&&cpInfoArr.getPathInfos().size()!=0){
				//write collPathInfo table
				for(int i=0; i<cpInfoArr.getPathInfos().size();i++){
					pubFTOp.append("collPathInfo.EXTEND;");
					pubFTOp.append("collPathInfoItem := MDSYS.STRINGLIST();");
					
					PathInfo pcii = cpInfoArr.getPathInfo(i);
					for(int j=0;j<pcii.getCollectionPathContentSize();j++){
						pubFTOp.append("collPathInfoItem.EXTEND;");
						pubFTOp.append("collPathInfoItem(?) := ?;");
						// The inner index j+1 restarts at 1 for every row because each row is a
						// fresh collPathInfoItem.
						inputParams.add(new Integer(j+1));
						inputParams.add(pcii.getCollectionPathContent(j));
					}
					// Row i+1 of collPathInfo lines up with collection table _cl<i+1>$ created
					// later and with row i+1 of spArrGeomPInfo.
					pubFTOp.append("collPathInfo(?):= collPathInfoItem;");
					inputParams.add(new Integer(i+1));
				}
			}else{
				pubFTOp.append(" collPathInfo := null; ");
			}
						
			// When hasMultSRSNS is set but a list is null, its collection stays an empty
			// StringListList rather than null, because the loop is skipped after the declaration
			// initialised it.
			if(hasMultSRSNS){
				//write spGeomPInfo table
				if(gmInfoObjList!=null){
					// Row i+1 of spGeomPInfo belongs to geometry info i, the same entry that
					// registers metadata for SPATIALCOL<i> below.
					for(int i=0; i<gmInfoObjList.size(); i++){
						pubFTOp.append("spGeomPInfo.EXTEND;");
						pubFTOp.append("spGeomPInfoItem := MDSYS.STRINGLIST();");
						GeomMetaInfo gmInfoObj = (GeomMetaInfo)gmInfoObjList.get(i);
						pubFTOp.append("spGeomPInfoItem.EXTEND;");
						// Each geometry row always has two slots, SRS namespace then alias; a
						// missing value becomes a literal null whose index placeholder is still
						// bound, keeping binds in step.
						if(gmInfoObj.getSRSNS()!=null){
							pubFTOp.append("spGeomPInfoItem(?) := ?;");
							inputParams.add(new Integer(1));
							inputParams.add(gmInfoObj.getSRSNS());
						}else{
							pubFTOp.append("spGeomPInfoItem(?) := null;");
							inputParams.add(new Integer(1));
						}
						pubFTOp.append("spGeomPInfoItem.EXTEND;");
						if(gmInfoObj.getSRSNSAlias()!=null){
							pubFTOp.append("spGeomPInfoItem(?) := ?;");
							inputParams.add(new Integer(2));
							inputParams.add(gmInfoObj.getSRSNSAlias());
						}else{
							pubFTOp.append("spGeomPInfoItem(?) := null;");
							inputParams.add(new Integer(2));
						}
						pubFTOp.append("spGeomPInfo(?):= spGeomPInfoItem;");
						inputParams.add(new Integer(i+1));
					}
				}
				
				// spArrGeomPInfo gets one row per collection path, built from the geometry info
				// stored with that path in cpInfoArr.
				if(cpInfoArr!=null){
					for(int i=0; i<cpInfoArr.getPathInfos().size();i++){
						GeomMetaInfo gm_info = cpInfoArr.getGeomMetaInfo(i);
						pubFTOp.append("spArrGeomPInfo.EXTEND;");
						pubFTOp.append("spArrGeomPInfoItem := MDSYS.STRINGLIST();");
						pubFTOp.append("spArrGeomPInfoItem.EXTEND;");
						if(gm_info.getSRSNS()!=null){
							pubFTOp.append("spArrGeomPInfoItem(?) := ?;");
							inputParams.add(new Integer(1));
							inputParams.add(gm_info.getSRSNS());
						}else{
							pubFTOp.append("spArrGeomPInfoItem(?) := null;");
							inputParams.add(new Integer(1));
						}
						pubFTOp.append("spArrGeomPInfoItem.EXTEND;");
						if(gm_info.getSRSNSAlias()!=null){
							pubFTOp.append("spArrGeomPInfoItem(?) := ?;");
							inputParams.add(new Integer(2));
							inputParams.add(gm_info.getSRSNSAlias());
						}else{
							pubFTOp.append("spArrGeomPInfoItem(?) := null;");
							inputParams.add(new Integer(2));
						}
						pubFTOp.append("spArrGeomPInfo(?):= spArrGeomPInfoItem;");
						inputParams.add(new Integer(i+1));
					}
				}
				
			}else{
				// Without multiple SRS namespaces both per-geometry collections are stored as
				// null; the single srsNS and srsNSAlias columns below carry the values instead.
				pubFTOp.append(" spGeomPInfo := null; ");
				pubFTOp.append(" spArrGeomPInfo := null; ");				
			}
			
			// input params: ftName, schemaXml,ftXSDUrl, ftNSUrl, PKCOL, "Y", 
			//spatialCols,  mandatoryCols, docIds,
			//Spatial_Path_Array_Separator table
			Object tmpFtXSD = null;
			// With a reference id the XSD position gets the literal null and the document is not
			// bound, because it was stored in WFS_ftXSDInfo$ above; without one the XSD is bound
			// here and the reference id column later gets null.
			String   tmpParam = (ftXSDRefId == null ? "?" : "null");
			// VALUES is positional, so the fragments appended from here on must follow the catalog
			// table's column order exactly. The stored table name is built from currUser and
			// featureTypeId in the same form the CREATE TABLE below uses.
			pubFTOp.append(" insert into MDSYS.WFS_FeatureType$ values(featureTypeId,?, ?, " + 
										 tmpParam +
										 ", sysdate, sysdate, null, ?, null,  ?, currUser || '.WFS_FT_'||featureTypeId||'$', ?, spatialCols, mandatoryCols, tsCols, docIds, spatialPathArrSep ");			
			// These binds match the placeholders of the fixed part in order: ftName, schemaXml,
			// the optional XSD, ftNSUrl, then the key column name PKCOL and the flag Y.
			inputParams.add(ftName);
			inputParams.add(schemaXml);
			if (ftXSDRefId == null)
			{
				inputParams.add(xsdType);
			}
			inputParams.add(ftNSUrl);
			inputParams.add("PKCOL");
			inputParams.add("Y");
			// Optional columns take a bound value when present and a literal null otherwise, so no
			// value is bound for a missing one.
			if(primarySpatialPath!=null){
				pubFTOp.append(" , ? ");
				inputParams.add(primarySpatialPath);
			}else{
				pubFTOp.append(" , null ");
			}
			
			// The feature member is stored as namespace, NS_SEP and name; only the name is tested,
			// so a null namespace is concatenated as the text null.
			if(featureMemberName != null){
				pubFTOp.append(" , ? ");
				inputParams.add(featureMemberNs + CacheConstants.NS_SEP + featureMemberName);
			}else{
				pubFTOp.append(" , null");
			}
			
			if(srsNS!=null){
				pubFTOp.append(" , ? ");
				inputParams.add(srsNS);
			}else{
				pubFTOp.append(" , null");
			}
			if(srsNSAlias!=null){
				pubFTOp.append(" , ? ");
				inputParams.add(srsNSAlias);
			}else{
				pubFTOp.append(" , null");
			}

			// Five columns are written either way; only the first differs, carrying the reference
			// id when one exists.
			if (ftXSDRefId != null)
			{
				pubFTOp.append(" , ?, null, null, null, null ");
				inputParams.add(ftXSDRefId);
			}
			else
			{
				pubFTOp.append(" , null, null, null, null, null");
			}

			//write WFSNumericPathInfo
			if(wfsNumPaths!=null){
				// A non-null wfsNumPaths passes the numPaths variable, which was already set to
				// null above if the list was empty.
				pubFTOp.append(" , numPaths  ");
			}else{
				pubFTOp.append("  , null ");
			}
				
			// As with numPaths, an empty list still passes idxCols and idxColTypes, which were set
			// to null above.
			if(wfsIndexPaths!=null){
				pubFTOp.append("  ,idxCols, idxColTypes ");
			}else{
				pubFTOp.append("  , null, null ");
			}
			
			// The XML-index flag is stored as Y or NULL, never N; isGML3 below uses the same
			// convention.
			if(genXMLIndex){
				pubFTOp.append("  ,? ");
				inputParams.add("Y");
			}else{
				pubFTOp.append("  , null ");
			}
			
			//WFSFeatureCollectionNS & Name, WFSGeometryCollection NS & Name are NULL by 
			//default
			if(featureCollectionName != null){
				pubFTOp.append(" , ?");
				inputParams.add(featureCollectionNS + CacheConstants.NS_SEP + featureCollectionName);
			} else{
				pubFTOp.append(" , null");
			}
			
			// Two further columns are always null here.
			pubFTOp.append(" , null, null");
			
			if(isGML3){
				pubFTOp.append(" , ?");
				inputParams.add("Y");
			}else{
				pubFTOp.append(" , null");
			}
			
			//write collPathInfo, spGeomPInfo, spArrGeomPInfo
			pubFTOp.append(" , collPathInfo, spGeomPInfo, spArrGeomPInfo");
			
			//write WFSVersion info
			if(wfsVersions==null){
				// The final column closes the VALUES list and the INSERT statement.
				pubFTOp.append(" , ?);");
				inputParams.add(DEFAULT_WFS_VERSION);
			}else{
				// A version list is joined with dots: [1, 1, 0] becomes 1.1.0. A non-null list
				// needs at least one element because get(0) is read unconditionally.
				String wfsVers = String.valueOf(wfsVersions.get(0)); 
				for(int i=1; i<wfsVersions.size(); i++){
					wfsVers = wfsVers.concat(".").concat(String.valueOf(wfsVersions.get(i)));
				}
				pubFTOp.append(" , ?);");
				inputParams.add(wfsVers);
			}
			//assemble the DML create table string
			pubFTOp.append(" dmlStr := 'create table '||currUser ||'.WFS_FT_'||featureTypeId ||  '$(PKCOL varchar2(4000) primary key, DATACOL XMLTYPE ';");
			//create feature table
			//the for loop concatenates the spatial columns togather
			boolean first = true;
			int maxSpatialIndex = 0;
			// np ends one past the number of spatialCols entries, so this makes one SPATIALCOLn
			// column per entry. A path with three occurrences yields three columns. When there are
			// no spatial paths the table gets only PKCOL and DATACOL.
			for(int i=0; i < np-1; i++){
			  // Column names are zero-based: four spatialCols slots give SPATIALCOL0 to
			  // SPATIALCOL3.
			  int index = i;
			  // Both branches append the same column definition; first only changes the
			  // surrounding whitespace.
			  if(first==false)
			    pubFTOp.append("dmlStr := dmlStr || ', SPATIALCOL"+index+" MDSYS.SDO_GEOMETRY'; ");
			  else{//the following line of code will assemble the 1st quoted value
			    pubFTOp.append(" dmlStr:= dmlStr || ', SPATIALCOL"+index+" MDSYS.SDO_GEOMETRY '; ");
			    first = false;
			  }
			}
			// Closes the column list opened after DATACOL XMLTYPE.
			pubFTOp.append(" dmlStr := dmlStr || ')';");
			// EXECUTE IMMEDIATE is needed because the table name depends on featureTypeId, known
			// only at run time; in Oracle DDL also commits implicitly, so the catalog insert above
			// is committed here.
			pubFTOp.append("execute immediate dmlStr;");

			// (re)create the sequence of the feature table
			pubFTOp.append(" begin "); 
			// The drop runs in its own nested block whose handler ignores every error, so a
			// missing sequence does not stop the publish; the create that follows always starts at
			// 1 with NOCACHE.
			pubFTOp.append(" dmlStr := ' drop sequence '||currUser ||'.ft_'||featureTypeId ||'_sq$ ';");
			pubFTOp.append("execute immediate dmlStr;");
			pubFTOp.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
			pubFTOp.append(" dmlStr := ' create  sequence '||currUser ||'.ft_'||featureTypeId ||'_sq$ START WITH 1 NOCACHE';");
			pubFTOp.append("execute immediate dmlStr;");

			// Entry i of gmInfoObjList registers metadata for SPATIALCOL<i>, so the list must
			// follow the same order as the spatialCols slots; extra entries name columns the table
			// lacks.
			if(gmInfoObjList!=null){
				for(int i=0; i< gmInfoObjList.size(); i++){
					GeomMetaInfo geomInfoObj = (GeomMetaInfo)gmInfoObjList.get(i);
		      //register geometry metadata
		      if(geomInfoObj.getSRID()!=0){
		        // An SRID of 0 takes the else branch, which writes a null SRID; any other value is
		        // written as a number.
		        pubFTOp.append(" dmlStr := 'begin mdsys.sdo_meta.change_all_sdo_geom_metadata('''||currUser||''', ''WFS_FT_'||featureTypeId ||  '$'', ''SPATIALCOL"+i+"'', MDSYS.SDO_DIM_ARRAY(");
		        for(int j=0;j<geomInfoObj.getNumOfDimensions(); j++){
							// The metadata call is a literal inside dmlStr's literal, so quotes
							// are doubled once for each level: '' here becomes one quote in the
							// executed block, and dimension names go through nestedLiteral. Bounds
							// and tolerance are appended as Java number text.
							pubFTOp.append(" MDSYS.SDO_DIM_ELEMENT(''" + nestedLiteral(geomInfoObj.getDimName(j)) + "''," + geomInfoObj.getLB(j) + "," + geomInfoObj.getUB(j) + "," + geomInfoObj.getTolerance(j) + ") ");
							// Separators go only between dimension elements, never after the last
							// one.
							if(j<geomInfoObj.getNumOfDimensions()-1){
								pubFTOp.append(" , ");
							}
		        }
		        pubFTOp.append("  )," + geomInfoObj.getSRID() + "); end;'; ");
		      }else{
		        pubFTOp.append(" dmlStr := 'begin mdsys.sdo_meta.change_all_sdo_geom_metadata('''||currUser||''', ''WFS_FT_'||featureTypeId ||  '$'', ''SPATIALCOL" + i + "'', MDSYS.SDO_DIM_ARRAY(");
		        for(int j=0;j<geomInfoObj.getNumOfDimensions(); j++){
							pubFTOp.append(" MDSYS.SDO_DIM_ELEMENT(''" + nestedLiteral(geomInfoObj.getDimName(j)) + "''," + geomInfoObj.getLB(j) + "," + geomInfoObj.getUB(j) + "," + geomInfoObj.getTolerance(j) + ") ");
							if(j<geomInfoObj.getNumOfDimensions()-1){
								pubFTOp.append(" , ");          
							}
		        }
		        pubFTOp.append(" ),null); end;'; ");
		      }
					
					// Runs the metadata block just built for this geometry column before its
					// index, which reads that metadata.
					pubFTOp.append("execute immediate dmlStr;");
          
          //only create spatial index if it's required
          if(genSpatialIndex){
            // Each spatial index is dropped in an error-ignoring nested block and then rebuilt
            // with sdo_indx_dims from the geometry info, so rebuilding over an existing index name
            // does not fail on the drop.
            pubFTOp.append(" begin "); 
            pubFTOp.append(" dmlStr := ' drop index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_spatialCol"+i+" ';");
            pubFTOp.append("execute immediate dmlStr;");
            pubFTOp.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
            pubFTOp.append(" dmlStr := '  create index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_spatialCol"+i+" on '||currUser ||'.wfs_ft_'||featureTypeId||'$(spatialCol"+i+") indextype is mdsys.spatial_index parameters (''sdo_indx_dims=" + geomInfoObj.getSpatialIndexDimension() + "'')'; ");
            pubFTOp.append("execute immediate dmlStr;");
          }
				}
			}
      
      //create XMLTable index for XPath (property paths) based indexing
      if(wfsIndexPaths!=null && genXMLIndex){
        // Only the path contents are handed to the index generators; the type rows are passed
        // alongside unchanged.
        ArrayList indexCols = new ArrayList();
        for(int i=0; i<wfsIndexPaths.size();i++){
          PathInfo p = (PathInfo)wfsIndexPaths.get(i);
          indexCols.add(p.getPathContent());
        }
        // Needs both index paths and genXMLIndex; the same drop-ignore-then-create pattern guards
        // the $_idx name.
        pubFTOp.append(" begin "); 
        pubFTOp.append(" dmlStr := ' drop index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_idx ';");
        pubFTOp.append("execute immediate dmlStr;");
        pubFTOp.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
        // The generator's result is pasted into the block as a PL/SQL expression, not bound, so it
        // must already be valid PL/SQL string text.
        pubFTOp.append(" dmlStr := " + WFSAdmin.generateXMLTableIndex(ftNSUrl, ftName, indexCols, wfsIndexPathTypes) + ";");
        pubFTOp.append("execute immediate dmlStr;");
        
        String dbStr = WFSAdmin.generateCreateXMLTableIndex(ftNSUrl, ftName, indexCols, wfsIndexPathTypes);
        pubFTOp.append(" dmlStr := " + dbStr + ";");
        pubFTOp.append("execute immediate dmlStr;");
        
        //clean up the index parameter
        pubFTOp.append(" dmlStr := ' begin dbms_xmlindex.dropparameter(''" + nestedLiteral(ftName) + "''); end; '; ");
        // dbms_xmlindex.dropparameter runs after both index statements; the name goes through
        // nestedLiteral because it sits in a literal inside dmlStr's literal.
        pubFTOp.append("execute immediate dmlStr;");
      
        //create secondary indexes
        for(int i=0; i<wfsIndexPathTypes.size(); i++){
          String[] p = (String[])wfsIndexPathTypes.get(i);
          // Secondary indexes go on column indexCol<i> of the $_RV table for type row i: code 1
          // gives a plain index, code 0 a unique one, and null or any other code gives none.
          if(p[2]!=null){
            if(p[2].equals("1")){
              pubFTOp.append(" begin "); 
              pubFTOp.append(" dmlStr := ' drop index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_idx_n"+i+" ';");
              pubFTOp.append("execute immediate dmlStr;");
              pubFTOp.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
              pubFTOp.append(" dmlStr := '  create index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_idx_n"+i+" on '||currUser ||'.wfs_ft_'||featureTypeId||'$_RV(indexCol"+i+") '; ");
              pubFTOp.append("execute immediate dmlStr;");
            }else if(p[2].equals("0")){
              pubFTOp.append(" begin "); 
              pubFTOp.append(" dmlStr := ' drop index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_idx_n"+i+" ';");
              pubFTOp.append("execute immediate dmlStr;");
              pubFTOp.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
              pubFTOp.append(" dmlStr := '  create unique index '||currUser ||'.wfs_ft_'||featureTypeId ||'$_idx_n"+i+" on '||currUser ||'.wfs_ft_'||featureTypeId||'$_RV(indexCol"+i+") '; ");
              pubFTOp.append("execute immediate dmlStr;");
            }
          }
        }
      }
			// Closes the outer block opened by declare; everything above runs as one PL/SQL call.
			pubFTOp.append("end;");
			// begin plsql
			OraclePreparedStatement prepStmt = null;
			try
			{
				// queryStr2 is set before preparing so the finally block clears the same text even
				// if prepare fails.
				queryStr2 = pubFTOp.toString();
				prepStmt = (OraclePreparedStatement)conn.prepareStatement(queryStr2);
				// Binds inputParams by position, so the block is correct only if the list matches
				// the placeholder order built above.
				WFSAdmin.bindInputParams(prepStmt, inputParams);
				WFSAdmin.print(" dbStr : " + queryStr2);
				// One round trip runs the catalog insert, table and sequence creation, metadata
				// and all indexes.
				prepStmt.executeUpdate();
			} finally
			{
				if (prepStmt != null)
					prepStmt.close();
				WFSUtil.clearPreparedCallableStatementsfromWLS(conn, queryStr2, true);
			}
			//Need to manually grant all to mdsys
			StringBuffer plSQLStr = new StringBuffer("");
			// From here each block re-reads featureTypeId by ftName and ftNSUrl instead of getting
			// it back from the first block; the pair is bound as parameters 1 and 2 in every such
			// lookup.
			plSQLStr.append(" declare ftId number; dmlStr varchar2(4000); currUser varchar2(30); begin select user into currUser from dual; select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?;");
			// WITH GRANT OPTION lets mdsys pass its access on the feature table to others.
			plSQLStr.append(" dmlStr := ' grant all on '||currUser||'.WFS_FT_'||ftId||'$ to mdsys with grant option';");
			plSQLStr.append("execute immediate dmlStr;");
			plSQLStr.append("end;");
			queryStr2 = plSQLStr.toString();
			
			WFSAdmin.print(" dbStr : " + queryStr2);
			prepStmt = (OraclePreparedStatement)conn.prepareStatement(queryStr2);
			prepStmt.setString(1,ftName);
			prepStmt.setString(2,ftNSUrl);
			prepStmt.execute();
			prepStmt.close();
			WFSUtil.clearPreparedCallableStatementsfromWLS(conn, queryStr2, true);

			// Lock registration is a separate call, so lockEnable false leaves the table
			// unregistered while everything else proceeds.
			if (lockEnable)
			{
				// register this feature table with WFS lock
				plSQLStr = new StringBuffer("");
				plSQLStr.append(" declare ftId number; dmlStr varchar2(4000); currUser varchar2(30); begin select user into currUser from dual; select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?;");
				plSQLStr.append(" dmlStr := ' begin mdsys.sdo_wfs_lock.registerFeatureTable('''||currUser||''', ''WFS_FT_'||ftId||'$''); end; ';");
				plSQLStr.append("execute immediate dmlStr;");
				plSQLStr.append("end;");
				queryStr2 = plSQLStr.toString();
			
				WFSAdmin.print(" dbStr : " + queryStr2);
				prepStmt = (OraclePreparedStatement)conn.prepareStatement(queryStr2);
				prepStmt.setString(1,ftName);
				prepStmt.setString(2,ftNSUrl);
				prepStmt.execute();
				prepStmt.close();
				WFSUtil.clearPreparedCallableStatementsfromWLS(conn, queryStr2, true);
			}
						
			//create collection tables here
			if(cpInfoArr!=null){
				// Collection table v = i+1 is created, given geometry metadata and optionally a
				// spatial index, then committed before the next one, so a later failure leaves
				// earlier tables already committed when the catch block runs.
				ArrayList ciSets = cpInfoArr.getPathInfos();
				for(int i=0; i<ciSets.size();i++){
					StringBuffer cmdLineCl = new StringBuffer("");
					//write collection table					
					try
					{
						int v = i+1;
						// Each collection table's PKCOL references the feature table's key with ON
						// DELETE CASCADE, so deleting a feature row also deletes its collection
						// rows.
						queryStr2 = "declare ftId number; dmlStr varchar2(4000); currUser varchar2(30); begin select user into currUser from dual; select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?; dmlStr := ' create table '||currUser ||'.wfs_ft_'|| ftId||'_cl" + v + "$( PKCOL varchar2(4000) references '||currUser ||'.wfs_ft_'|| ftId ||'$(PKCOL) on delete cascade , collection_path varchar2(4000), collection_item SDO_GEOMETRY)' ; execute immediate dmlStr; end;";
						prepStmt = (OraclePreparedStatement)conn.prepareStatement(queryStr2);
						prepStmt.setString(1,ftName);
						prepStmt.setString(2,ftNSUrl);
						prepStmt.execute();
						prepStmt.close();
						WFSUtil.clearPreparedCallableStatementsfromWLS(conn, queryStr2, true);
						//register with user_sdo_geom_metadata
						GeomMetaInfo geomMeta = cpInfoArr.getGeomMetaInfo(i);
			      // Same SRID rule as for feature columns: 0 is written as a null SRID. The
			      // metadata targets column collection_item of table WFS_FT_<id>_cl<v>$.
			      if(geomMeta.getSRID()!=0){
			      	cmdLineCl.append("declare ftId number; dmlStr varchar2(4000); currUser varchar2(30); begin "+ 
			              " select user into currUser from dual; "+
			              "select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?; "+
			              " dmlStr := 'begin mdsys.sdo_meta.change_all_sdo_geom_metadata('''||currUser||''', ''WFS_FT_'||ftId||  '_cl"+v+"$'', ''collection_item'', MDSYS.SDO_DIM_ARRAY(");
			              
			        for(int j=0;j<geomMeta.getNumOfDimensions(); j++){
		          	cmdLineCl.append(" MDSYS.SDO_DIM_ELEMENT(''" + nestedLiteral(geomMeta.getDimName(j)) + "''," + geomMeta.getLB(j) + "," + geomMeta.getUB(j) + "," + geomMeta.getTolerance(j) + ") ");
			              if(j<geomMeta.getNumOfDimensions()-1)
			                  cmdLineCl.append(" , ");
			          }
			          cmdLineCl.append("  )," + geomMeta.getSRID() + "); end;'; ");
		      
		          }else{    		
			  				cmdLineCl.append("declare ftId number; dmlStr varchar2(4000); currUser varchar2(30); begin "+ 
		              " select user into currUser from dual; "+
		              "select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?; "+
		              "dmlStr := 'begin mdsys.sdo_meta.change_all_sdo_geom_metadata('''||currUser||''', ''WFS_FT_'||ftId||  '_cl"+v+"$'', ''collection_item'', MDSYS.SDO_DIM_ARRAY(");
			          for(int j=0;j<geomMeta.getNumOfDimensions(); j++){
	              	cmdLineCl.append(" MDSYS.SDO_DIM_ELEMENT(''" + nestedLiteral(geomMeta.getDimName(j)) + "''," + geomMeta.getLB(j) + "," + geomMeta.getUB(j) + "," + geomMeta.getTolerance(j) + ") ");
		              if(j<geomMeta.getNumOfDimensions()-1)
				              cmdLineCl.append(" , ");
			          }
		            cmdLineCl.append(" ),null); end;'; ");
		      
		          }
	      	  // The second statement for this collection table runs the metadata call and, when
	      	  // enabled, the spatial index.
	      	  cmdLineCl.append("execute immediate dmlStr;");
		      	// Index name and geometry info for collection table v come from entry i of
		      	// cpInfoArr, the same index that produced the table name.
		      	if(genSpatialIndex){  		
		            cmdLineCl.append(" begin ");
		            cmdLineCl.append(" dmlStr := ' drop index '||currUser ||'.wfs_ft_'||ftId||'_cl"+v+"$_spatialCol ';");
		            cmdLineCl.append("execute immediate dmlStr;");
		            cmdLineCl.append(" EXCEPTION WHEN OTHERS THEN null; END; ");
		            cmdLineCl.append(" dmlStr := '  create index '||currUser ||'.wfs_ft_'||ftId||'_cl"+v+"$_spatialCol on '||currUser ||'.wfs_ft_'||ftId||'_cl"+v+"$(collection_item) indextype is mdsys.spatial_index  parameters (''sdo_indx_dims=" + geomMeta.getSpatialIndexDimension() + "'')'; ");
		            cmdLineCl.append("execute immediate dmlStr;");
	            }
				  	cmdLineCl.append("end;");
		        
						queryStr2 = cmdLineCl.toString();
	          prepStmt = (OraclePreparedStatement)conn.prepareStatement(queryStr2);
	          prepStmt.setString(1,ftName);
	          prepStmt.setString(2,ftNSUrl);
	      		WFSAdmin.print("coll command: " + queryStr2);
						// associate with spatial metadata
					  prepStmt.execute();
				  } finally
					{
						if (prepStmt != null)
							prepStmt.close();
		        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, queryStr2, true);
					}
				  // Commits after each collection table and its metadata.
				  conn.commit();
				}
			}
			// CREATE ROLE has no exception handler, unlike the drops above, so any error from it
			// reaches the outer catch.
			try
			{
				// no matter if there are collection table, we want to create role here
				plSQLStr = new StringBuffer("");
				plSQLStr.append("declare ftId number; dmlStr varchar2(4000); begin ");
				plSQLStr.append("select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl= ?; ");
				// The role name uses the same featureTypeId as the table, giving one role per
				// published type.
				plSQLStr.append(" dmlStr := ' create role wfs_typerole_'|| ftId; ");
				plSQLStr.append("execute immediate dmlStr; ");
				plSQLStr.append("end;");
	      
				queryStr2 = plSQLStr.toString();
	      
	      prepStmt = (OraclePreparedStatement)conn.prepareStatement(queryStr2);
	      prepStmt.setString(1,ftName);
	      prepStmt.setString(2,ftNSUrl);
	      prepStmt.execute();	
			} finally
			{
				if (prepStmt != null)
					prepStmt.close();
				WFSUtil.clearPreparedCallableStatementsfromWLS(conn, queryStr2, true);
			}
			
		  // Commit point once the role exists, before the grant blocks that name it.
		  conn.commit();
		  
			try
			{
	      
	      plSQLStr = new StringBuffer("");
	  	  plSQLStr.append(" declare ftId number; dmlStr varchar2(4000); currUser varchar2(30); begin select user into currUser from dual; select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?; "); 
		  // The feature table and its sequence are granted to the per-type role and to
		  // spatial_wfs_admin_usr in one block.
		  plSQLStr.append(" dmlStr := ' grant all on '||currUser ||'.WFS_FT_'||ftId||'$ to wfs_typerole_'|| ftId;");
		  plSQLStr.append("execute immediate dmlStr; ");
		  plSQLStr.append(" dmlStr := ' grant all on '||currUser ||'.WFS_FT_'||ftId||'$ to spatial_wfs_admin_usr';");
		  plSQLStr.append("execute immediate dmlStr; ");
	      plSQLStr.append(" dmlStr := ' grant all on '||currUser ||'.ft_'||ftId||'_sq$ to wfs_typerole_'|| ftId; ");
	      plSQLStr.append("execute immediate dmlStr; ");
	      plSQLStr.append(" dmlStr := ' grant all on '||currUser ||'.ft_'||ftId||'_sq$ to spatial_wfs_admin_usr'; ");
	      plSQLStr.append("execute immediate dmlStr; ");
				plSQLStr.append("end; ");
        
        queryStr2 = plSQLStr.toString();
        prepStmt = (OraclePreparedStatement)conn.prepareStatement(queryStr2);
        prepStmt.setString(1,ftName);
        prepStmt.setString(2,ftNSUrl);
        prepStmt.execute();
			} finally
			{
				if (prepStmt != null)
					prepStmt.close();
				WFSUtil.clearPreparedCallableStatementsfromWLS(conn, queryStr2, true);
			}
			
			// Collection tables get the same two grantees, one block per table, numbered the same
			// way as at creation.
			if(cpInfoArr!=null){
				ArrayList ciSets = cpInfoArr.getPathInfos();
				for(int i=0; i<ciSets.size();i++){
					//grant permissions on the collection table
					try
					{
						int v = i+1;
						queryStr2 = " declare ftId number; dmlStr varchar2(4000); currUser varchar2(30); begin select user into currUser from dual; select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?; dmlStr := ' grant all on '||currUser ||'.WFS_FT_'||ftId||'_cl"+v+"$ to wfs_typerole_'|| ftId; execute immediate dmlStr; ";
						queryStr2 += " dmlStr := ' grant all on '||currUser ||'.WFS_FT_'||ftId||'_cl"+v+"$ to spatial_wfs_admin_usr'; execute immediate dmlStr; end; ";
						prepStmt = (OraclePreparedStatement)conn.prepareStatement(queryStr2);
						prepStmt.setString(1,ftName);
						prepStmt.setString(2,ftNSUrl);
						prepStmt.execute();
					} finally
					{
						if (prepStmt != null)
							prepStmt.close();
						WFSUtil.clearPreparedCallableStatementsfromWLS(conn, queryStr2, true);
					}
				}
			}

			// Grants on the $_RV table, which the secondary index DDL above indexes, go to the
			// same two grantees.
			if (genXMLIndex)
			{
				try
				{
	        queryStr2 = " declare ftId number; dmlStr varchar2(4000); currUser varchar2(30); begin select user into currUser from dual; select featureTypeId into ftId from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?; dmlStr := ' grant all on '||currUser ||'.WFS_FT_'||ftId||'$_RV to wfs_typerole_'|| ftId; execute immediate dmlStr; ";
	        queryStr2 += " dmlStr := ' grant all on '||currUser ||'.WFS_FT_'||ftId||'$_RV to spatial_wfs_admin_usr'; execute immediate dmlStr; end; ";
					prepStmt = (OraclePreparedStatement)conn.prepareStatement(queryStr2);
					prepStmt.setString(1,ftName);
					prepStmt.setString(2,ftNSUrl);
					prepStmt.execute();
				} finally
				{
					if (prepStmt != null)
						prepStmt.close();
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, queryStr2, true);
				}
			}
			
			//generate the record type processing logic
			plSQLStr = new StringBuffer("");
			// genRecordTypeProcessingLogic takes the namespace URL first and the name second, the
			// reverse of the lookup binds above.
			plSQLStr.append("begin mdsys.sdo_wfs_process.genRecordTypeProcessingLogic(? , ?) ; end;");      
			try
			{
				queryStr2 = plSQLStr.toString();
				prepStmt = (OraclePreparedStatement)conn.prepareStatement(queryStr2);
				prepStmt.setString(1,ftNSUrl);
				prepStmt.setString(2,ftName);
				prepStmt.executeUpdate();
			} finally
			{
				if (prepStmt != null)
					prepStmt.close();
				WFSUtil.clearPreparedCallableStatementsfromWLS(conn, queryStr2, true);
			}
		} catch(SQLException sqeExp)
		{
	    // Only SQLException is caught: the partly published type is dropped by namespace and name,
	    // the drop is committed and the original exception is rethrown. Other exception types
	    // leave without this cleanup.
	    logger.error("Exception: " + sqeExp.getMessage());
			sqeExp.printStackTrace();
			// If anything wrong, drop the feature
			WFSAdmin.dropFeatureType(conn, ftNSUrl, ftName);
			// Committing makes the cleanup persist even if the caller later rolls back.
			conn.commit();
			throw
			sqeExp;
		}
	}

	/**
	 * Reads every argument from the metadata document and publishes with the default WFS version.
	 */
	public static void publishFeatureType(OracleConnection conn, XMLType xmlTypeMd)
		throws SQLException, WFSException
	{
		publishFeatureType(conn, xmlTypeMd, null);
	}
	
	/**
	 * Builds every publish argument from a featureTypeMd document and then publishes. Missing
	 * optional elements keep the defaults declared below.
	 */
	public static void publishFeatureType(OracleConnection conn, XMLType xmlTypeMd,
                                        ArrayList<Integer> wfsVers) 
    throws SQLException, WFSException
  { 
		// i is reused as the spatialPaths loop counter; the other loops declare their own
		// counters.
		int                                 i = 0;
	    XMLType	                            schemaXml = null;
	    XMLType 	                          featureDescXml = null;
	    
		// docIds stays null unless at least one path is found, which the core turns into a null
		// collection.
		ArrayList docIds = null;    //possible value for docIds parameter
		
	    //primarySpatialPath parameter
	    String primarySpatialPath = null;
	    //featureNS parameter
	    String featureMemberNS = null;
	    String featureMemberName = null;
	    
	    String ftNSUrl = null;
	    String ftName = null;
	    //spatial path info structure
	    ArrayList spatialPaths = null;
	    //mandatory path info structure
	    ArrayList mandatoryPaths = null;
	    //time series parameter
	    ArrayList tsPaths = null;
	    //geometry sdo_info
	    ArrayList gmInfoObjList = null;
		String srsNS = null;
		String srsNSAlias = null;
		String ftXSDRefId = null;
	    //wfs numeric paths
	    ArrayList wfsNumPaths = null;
	    //wfs index paths
	    ArrayList wfsIndexPaths = null;
	    //wfs index path type
	    ArrayList wfsIndexPathTypes = null;
	    //boolean
	    boolean genSpatialIndex = true;
	    // Both start true but are overwritten below by getBooleanNodeValue, which also returns
	    // true when the element is absent.
	    boolean lockEnable = true;
	    //whether to create XML index or not
	    boolean genXMLIndex = false;
	    //WFS featureCollection NS & Name
	    String featureCollectionNS = null;
	    String featureCollectionName = null;
	    //isGML3
	    boolean isGML3 = false;
	    
	    //it's NULL by default so we don't need to worry about assigning it.
	    CollectionPathInfo ciInfoArr = null;
	    //hasMultipleSRSNS parameter, false by default
	    boolean hasMultipleSRSNS = false;


  		// The document is cast to the Oracle DOM class so its root can be used as an XMLElement
  		// with a namespace-aware selectNodes.
  		XMLDocument xmldoc = (XMLDocument)xmlTypeMd.getDocument();

		try{

      //register the namespaces
      XMLElement wfsNSResolve = (XMLElement)new XMLDocument().createElement("wfsNSResolve");
      // wfsNSResolve is a detached element whose only job is to bind the sdows prefix that every
      // XPath below uses.
      wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sdows",
                        "http://sdo.oracle.com/sdows");
      // rt holds namespace definitions from the root element's attributes; h is filled by walking
      // the whole tree, so prefixes declared below the root also resolve.
      ArrayList rt = extractNSRoot((XMLElement)xmldoc.getDocumentElement());//root namespace
      // Keys of h are two-element Object arrays; arrays use identity for equals and hashCode, so
      // two keys with equal contents stay separate entries.
      Hashtable h = new Hashtable();
      extractNSHt(xmldoc.getDocumentElement(), h);

      NodeList docIdsNL = ((XMLElement)xmldoc.getDocumentElement()).
                                selectNodes("/sdows:featureTypeMd/sdows:docIdPaths/sdows:path/text()", wfsNSResolve);
      if(docIdsNL!=null){
        for(int i2=0; i2 < docIdsNL.getLength(); i2++){
          Node compNode = (Node)docIdsNL.item(i2);
          // The path text is expanded with its parent element as context, so a prefix declared on
          // or above that element resolves; an unknown prefix is reported as WFS-1044.
          String docIds_P = expandNSPathAsStr(compNode.getNodeValue(), rt, h, compNode.getParentNode());
          WFSAdmin.print("docIdPath :" + docIds_P);
          if(docIds==null){
            docIds = new ArrayList();
          }
          docIds.add(docIds_P);
        }
	  }
      
      // Single-valued elements are read with getTextNodeValue, which yields null when absent,
      // leaving the core to write a SQL NULL or the default.
      primarySpatialPath = getTextNodeValue(xmldoc, 
                                            "/sdows:featureTypeMd/sdows:primarySpatialPath/text()",
                                            wfsNSResolve);

      WFSAdmin.print("primarySpatialPath:"+primarySpatialPath);

      featureMemberNS = getTextNodeValue(xmldoc, 
                                         "/sdows:featureTypeMd/sdows:featureMemberNS/text()",
                                         wfsNSResolve);

      WFSAdmin.print("featureMemberNS:"+featureMemberNS);
      

      featureMemberName = getTextNodeValue(xmldoc, 
                                           "/sdows:featureTypeMd/sdows:featureMemberName/text()",
                                           wfsNSResolve);
      
      WFSAdmin.print("featureMemberName:"+featureMemberName);

      ftNSUrl = getTextNodeValue(xmldoc, 
                                 "/sdows:featureTypeMd/sdows:ftNSUrl/text()",
                                 wfsNSResolve);
                           
      // ftNSUrl gets the WFSConstants.NULL marker instead of null, because a SQL equality test
      // against NULL never matches and the core looks the type up by namespace URL after inserting
      // it.
      if(ftNSUrl==null)
        ftNSUrl=WFSConstants.NULL;

      WFSAdmin.print("ftNSUrl:"+ftNSUrl);

      ftName = getTextNodeValue(xmldoc, 
                                "/sdows:featureTypeMd/sdows:ftName/text()",
                                wfsNSResolve);

      WFSAdmin.print("ftName:"+ftName);

      //spatialPaths
      NodeList pathInfoNL = ((XMLElement)xmldoc.getDocumentElement()).
                                    selectNodes("/sdows:featureTypeMd/sdows:spatialPaths/sdows:pathInfo", 
                                                wfsNSResolve);

      WFSAdmin.print("spatialPaths:-");

      if(pathInfoNL!=null){
        for(i=0; i < pathInfoNL.getLength(); i++){
          PathInfo pathInfo = new PathInfo();
          // Every path info starts with one occurrence and path info type 0; a CHOICE element adds
          // type 1 on top.
          pathInfo.setNumOfOccurrences(1);
          pathInfo.addPathInfoType(0);
          NodeList compInfo = pathInfoNL.item(i).getChildNodes();
          for(int j=0; j < compInfo.getLength(); j++){
            Node compNode = (Node)compInfo.item(j);
            if(!WFSProcessor.canIgnoreNode(compNode)){
              if(compNode.getLocalName().equals("paths")){
                populatePathsNode(compNode, pathInfo, rt, h);
			  }else if(compNode.getLocalName().equals("pathInfoType")){
                //only eligible value is "CHOICE"
                String pathInfoType = WFSAdmin.getNodeValue(compNode);
                // Compared after upper-casing, so choice and Choice count too; any other text adds
                // nothing.
                if(pathInfoType!=null && pathInfoType.toUpperCase().equals("CHOICE")){
                  pathInfo.addPathInfoType(1);
                }
                WFSAdmin.print("pathInfoType:" + pathInfoType);
              }else if(compNode.getLocalName().equals("numOfOccurence")){
                int occur = 1;
                if(WFSAdmin.getNodeValue(compNode)!=null){
                  // A non-numeric occurrence count throws NumberFormatException, which the outer
                  // catch reports as WFS-1045.
                  occur = (new Integer(WFSAdmin.getNodeValue(compNode))).intValue();
                }
                pathInfo.setNumOfOccurrences(occur);
                WFSAdmin.print("numOfOccurence:" + occur);
              }else if(compNode.getLocalName().equals("pathSeparatorArr")){
                //there could be multiple pathSeparator childNodes
                NodeList childNodeList = compNode.getChildNodes();
                // Separator arrays are collected only when at least one separator is parsed;
                // otherwise pathInfo keeps no separator info and the core writes no
                // spatialPathArrSep rows for it.
                ArrayList pathSepInfoSets = null;
                String[] pathSepInfo = null;
                for(int w=0;w<childNodeList.getLength();w++){
                  if(!WFSProcessor.canIgnoreNode(childNodeList.item(w))){
                    Node childNode = (Node)childNodeList.item(w);
                    if(childNode.getLocalName().equals("pathSeparator")){
                      // Each pathSeparator child yields one three-element array: start index, next
                      // index and the expanded separator path.
                      pathSepInfo = processPathSeparator(childNode, rt, h);
                      WFSAdmin.print("pathSepInfo: Str[0] : " + pathSepInfo[0]);
                      WFSAdmin.print("pathSepInfo: Str[1] : " + pathSepInfo[1]);
                      WFSAdmin.print("pathSepInfo: Str[2] : " + pathSepInfo[2]);
                    }
                  }

                  // This check runs for every child, including ignorable ones; the separator is
                  // cleared once added so it is stored only once.
                  if(pathSepInfo!=null){
                    if(pathSepInfoSets==null){
                      pathSepInfoSets = new ArrayList();
                  	}
                    pathSepInfoSets.add(pathSepInfo);
                    pathSepInfo = null;
                  }
                }
                if(pathSepInfoSets!=null){
                  pathInfo.setPathSepInfo(pathSepInfoSets);
                }
              }
            }
          }
          // The list is created lazily, so a document without spatial paths passes null and the
          // core skips that loop.
          if(spatialPaths==null){
            spatialPaths = new ArrayList();
          }
          spatialPaths.add(pathInfo);
		  }
      }
      //mandatoryPaths
      NodeList pathInfoNL2 = 
                ((XMLElement)xmldoc.getDocumentElement()).
                      selectNodes("/sdows:featureTypeMd/sdows:mandatoryPaths/sdows:pathInfo", 
                                    wfsNSResolve);
      WFSAdmin.print("mandatoryPaths:-");
      // Mandatory, numeric and index path entries read only their paths children; other children
      // are ignored.
      if(pathInfoNL2!=null){
        for(int i3=0; i3 < pathInfoNL2.getLength(); i3++){
          PathInfo pathInfo = new PathInfo();
          pathInfo.setNumOfOccurrences(1);
          pathInfo.addPathInfoType(0);
          NodeList compInfo = pathInfoNL2.item(i3).getChildNodes();
          for(int j3=0; j3 < compInfo.getLength(); j3++){
            Node compNode = (Node)compInfo.item(j3);
            if(!WFSProcessor.canIgnoreNode(compNode)){
              if(compNode.getLocalName().equals("paths")){
                populatePathsNode(compNode, pathInfo, rt, h);
              }
            }
          }
          if(mandatoryPaths==null){
            mandatoryPaths = new ArrayList();
          }
          mandatoryPaths.add(pathInfo);
		}
      }

      //ts paths
      NodeList pathInfoNL3 = 
                ((XMLElement)xmldoc.getDocumentElement()).
                      selectNodes("/sdows:featureTypeMd/sdows:tsPaths/sdows:pathInfo", wfsNSResolve);
      WFSAdmin.print("tsPaths:-");
      if(pathInfoNL3!=null){
        for(int i4=0; i4 < pathInfoNL3.getLength(); i4++){
          PathInfo pathInfo = new PathInfo();
          pathInfo.setNumOfOccurrences(1);
          pathInfo.addPathInfoType(0);
          NodeList compInfo = pathInfoNL3.item(i4).getChildNodes();
          for(int j4=0; j4 < compInfo.getLength(); j4++){
            Node compNode = (Node)compInfo.item(j4);
            if(!WFSProcessor.canIgnoreNode(compNode)){
              if(compNode.getLocalName().equals("paths")){
                populatePathsNode(compNode, pathInfo, rt, h);
              }else if(compNode.getLocalName().equals("pathType")){
                String pathType = WFSAdmin.getNodeValue(compNode);
                WFSAdmin.print("pathType : " + pathType);
                // A pathType is added only when present; the core binds getPathType for each
                // time-series path in the slot after its content.
                if(pathType!=null)
                  pathInfo.addPathType(pathType);
              }
            }
          }
          if(tsPaths==null){
            tsPaths = new ArrayList();
          }
          tsPaths.add(pathInfo);
		}
      }

      //sdoMetaInfo
      NodeList metaInfoNL = 
                ((XMLElement)xmldoc.getDocumentElement()).
                      selectNodes("/sdows:featureTypeMd/sdows:sdoMetaInfo/sdows:metaInfo", 
                                    wfsNSResolve);
      WFSAdmin.print("sdoMetaInfo:-");

      if(metaInfoNL!=null){
        for(int i5=0; i5 < metaInfoNL.getLength(); i5++){
          // Geometry metadata entries keep document order, which the core maps to SPATIALCOL0,
          // SPATIALCOL1 and so on.
          GeomMetaInfo geoMetaInfo = WFSAdmin.processGeomMetaInfo(metaInfoNL.item(i5));
          WFSAdmin.printGeomInfo(geoMetaInfo);
          if(gmInfoObjList==null){
            gmInfoObjList = new ArrayList();
          }
          gmInfoObjList.add(geoMetaInfo);
        }
      }
	
	  srsNS = getTextNodeValue(xmldoc, 
	                          "/sdows:featureTypeMd/sdows:srsNS/text()",
							  wfsNSResolve);
	  WFSAdmin.print("srsNS : " + srsNS);
		
	  srsNSAlias = getTextNodeValue(xmldoc, 
	                               "/sdows:featureTypeMd/sdows:srsNSAlias/text()",
							       wfsNSResolve);
	  WFSAdmin.print("srsNSAlias : " + srsNSAlias);

	  // A present ftXSDRefId switches the core to storing the XSD in WFS_ftXSDInfo$.
	  ftXSDRefId = getTextNodeValue(xmldoc, 
	                               "/sdows:featureTypeMd/sdows:ftXSDRefId/text()",
							       wfsNSResolve);
	  WFSAdmin.print("ftXSDRefId: " + ftXSDRefId);
        
      // An absent genSpatialIndex or lockEnable element gives true, matching the defaults above.
      genSpatialIndex  = getBooleanNodeValue(xmldoc, "/sdows:featureTypeMd/sdows:genSpatialIndex/text()", wfsNSResolve);
      if(genSpatialIndex)
              WFSAdmin.print("genSpatialIndex: true");
      else
              WFSAdmin.print("genSpatialIndex: false");

      lockEnable       = getBooleanNodeValue(xmldoc, "/sdows:featureTypeMd/sdows:lockEnable/text()", wfsNSResolve);
      if(lockEnable)
              WFSAdmin.print("lockEnable: true");
      else
              WFSAdmin.print("lockEnable : false");

      //wfs numeric paths
      NodeList pathInfoNL4 = 
                ((XMLElement)xmldoc.getDocumentElement()).
                      selectNodes("/sdows:featureTypeMd/sdows:numPaths/sdows:pathInfo", wfsNSResolve);
      WFSAdmin.print("numPaths:-");
      if(pathInfoNL4!=null){
        for(int i6=0; i6 < pathInfoNL4.getLength(); i6++){
          PathInfo pathInfo = new PathInfo();
          pathInfo.setNumOfOccurrences(1);
          pathInfo.addPathInfoType(0);
          NodeList compInfo = pathInfoNL4.item(i6).getChildNodes();
          for(int j6=0; j6 < compInfo.getLength(); j6++){
            Node compNode = (Node)compInfo.item(j6);
            if(!WFSProcessor.canIgnoreNode(compNode)){
              if(compNode.getLocalName().equals("paths")){
                populatePathsNode(compNode, pathInfo, rt, h);
              }
            }
          }
          if(wfsNumPaths==null){
            wfsNumPaths = new ArrayList();
          }
          wfsNumPaths.add(pathInfo);
      	}
      }
      
      //wfsIndexPaths
      NodeList pathInfoNL5 = 
                ((XMLElement)xmldoc.getDocumentElement()).
                      selectNodes("/sdows:featureTypeMd/sdows:idxPaths/sdows:pathInfo", wfsNSResolve);
      WFSAdmin.print("idxPaths:-");
      if(pathInfoNL5!=null){
        for(int i7=0; i7 < pathInfoNL5.getLength(); i7++){
          PathInfo pathInfo = new PathInfo();
          pathInfo.setNumOfOccurrences(1);
          pathInfo.addPathInfoType(0);
          NodeList compInfo = pathInfoNL5.item(i7).getChildNodes();
          for(int j7=0; j7 < compInfo.getLength(); j7++){
            Node compNode = (Node)compInfo.item(j7);
            if(!WFSProcessor.canIgnoreNode(compNode)){
              if(compNode.getLocalName().equals("paths")){
                populatePathsNode(compNode, pathInfo, rt, h);
              }
            }
          }
          if(wfsIndexPaths==null){
            wfsIndexPaths = new ArrayList();
          }
          wfsIndexPaths.add(pathInfo);
      	}
      }
      
      //wfsIndexPathTypes
      NodeList pathInfoNL6 = 
                ((XMLElement)xmldoc.getDocumentElement()).
                      selectNodes("/sdows:featureTypeMd/sdows:idxPathTypes/sdows:idxPathType", wfsNSResolve);
      WFSAdmin.print("idxPathTypes:-");
      if(pathInfoNL6!=null){
        for(int i8=0; i8 < pathInfoNL6.getLength(); i8++){
          //first is dataType, second is format, third is index type
          String[] attrs = processIdxPathTypes(pathInfoNL6.item(i8));
          WFSAdmin.print("dataType: " + attrs[0]);
          WFSAdmin.print("dataTypeFormat: " + attrs[1]);
          WFSAdmin.print("indexType : " + attrs[2]);
          if(wfsIndexPathTypes==null){
            wfsIndexPathTypes = new ArrayList();
          }
          wfsIndexPathTypes.add(attrs);
        }
      }
      
      //genXMLIndex
      NodeList pathInfoNL7 = 
                ((XMLElement)xmldoc.getDocumentElement()).
                      selectNodes("/sdows:featureTypeMd/sdows:genXMLIndex/text()", wfsNSResolve);
      // genXMLIndex, isGML3 and hasMultipleSRSNS are read only when their text node exists,
      // because getBooleanNodeValue would report true for an absent element and these default to
      // false.
      if(pathInfoNL7!=null && pathInfoNL7.getLength()>0)
        genXMLIndex = getBooleanNodeValue(xmldoc, "/sdows:featureTypeMd/sdows:genXMLIndex/text()", wfsNSResolve);
      if(genXMLIndex)
              WFSAdmin.print("genXMLIndex :  true");
      else
              WFSAdmin.print("genXMLIndex :  false");

      //featureCollectionNS
      featureCollectionNS = getTextNodeValue(xmldoc, 
                                             "/sdows:featureTypeMd/sdows:featureCollectionNS/text()",
                                             wfsNSResolve);
      WFSAdmin.print("featureCollectionNS :  " + featureCollectionNS);

      //featureCollectionName
      featureCollectionName = getTextNodeValue(xmldoc, 
                                               "/sdows:featureTypeMd/sdows:featureCollectionName/text()",
                                               wfsNSResolve);
      WFSAdmin.print("featureCollectionName :  " + featureCollectionName);

      //isGML3
      NodeList pathInfoNL8 = 
                ((XMLElement)xmldoc.getDocumentElement()).
                    selectNodes("/sdows:featureTypeMd/sdows:isGML3/text()", wfsNSResolve);
      if(pathInfoNL8!=null && pathInfoNL8.getLength()>0)
        isGML3 = getBooleanNodeValue(xmldoc, "/sdows:featureTypeMd/sdows:isGML3/text()", wfsNSResolve);
    	if(isGML3)
                WFSAdmin.print("isGML3 :  true");
    	else
                WFSAdmin.print("isGML3 :  false");
      
      //collectionPathInfo
      NodeList pathInfoNL9 = 
                ((XMLElement)xmldoc.getDocumentElement()).
                    selectNodes("/sdows:featureTypeMd/sdows:collectionPathInfo/sdows:collectionPathInfoItem", wfsNSResolve);
      WFSAdmin.print("collectionPaths:-");
      // ciInfoArr is created whenever selectNodes returns a list, even an empty one; the core then
      // writes a null collPathInfo and creates no collection tables.
      if(pathInfoNL9!=null){
        ciInfoArr = new CollectionPathInfo();
        for(int i9=0; i9 < pathInfoNL9.getLength(); i9++){                                        
          PathInfo pathInfo = new PathInfo();
          // Collection path infos use path info type 2 and get no occurrence count.
          pathInfo.addPathInfoType(2);
          NodeList compInfo = pathInfoNL9.item(i9).getChildNodes();
          for(int j9=0; j9 < compInfo.getLength(); j9++){
            Node compNode = (Node)compInfo.item(j9);
            if(!WFSProcessor.canIgnoreNode(compNode)){
              if(compNode.getLocalName().equals("pathInfoItem")){
                populateCollectionPathInfoNode(compNode, pathInfo, rt, h);
			  }else if(compNode.getLocalName().equals("sdoMetaInfoItem")){
                // An item is recorded only when it has an sdoMetaInfoItem child; each such child
                // adds the item's PathInfo with its parsed geometry info, so path and geometry
                // share one index in ciInfoArr.
                ciInfoArr.addPathInfo(pathInfo, WFSAdmin.processGeomMetaInfo(compNode));          
              }
            }
          }
        }                                      
      }					
			
  	  //hasMultipleSRSNS		
      NodeList pathInfoNL10 = 
                ((XMLElement)xmldoc.getDocumentElement()).
                    selectNodes("/sdows:featureTypeMd/sdows:hasMultipleSRSNS/text()", wfsNSResolve);
      // Explicitly false when the element is absent, matching the declared default.
      if(pathInfoNL10!=null && pathInfoNL10.getLength()>0)                                    
        hasMultipleSRSNS = getBooleanNodeValue(xmldoc, "/sdows:featureTypeMd/sdows:hasMultipleSRSNS/text()", wfsNSResolve);
      else
        hasMultipleSRSNS = false;
      if(hasMultipleSRSNS)
        WFSAdmin.print("hasMultipleSRSNS :  true");
      else
        WFSAdmin.print("hasMultipleSRSNS :  false");

			// Get schema and featureDesc
			// schemaUrl
			String schemaUrl = null, featureDescUrl = null;
			NodeList pathInfoNL11 = 
						  ((XMLElement)xmldoc.getDocumentElement()).
						  selectNodes("/sdows:featureTypeMd/sdows:schemaUrl/text()", wfsNSResolve);
			// schemaUrl stays null when the element is absent and is passed to WFSAdmin.createURL
			// as is.
			if (pathInfoNL11 != null && pathInfoNL11.getLength() > 0)
				schemaUrl = getTextNodeValue(xmldoc, "/sdows:featureTypeMd/sdows:schemaUrl/text()",
																		 wfsNSResolve);

			// The document from schemaUrl lands in the variable named schemaXml, which the final
			// call passes as the core's xsdType; the document from featureDescUrl goes in as the
			// core's schemaXml.
			InputStream is = WFSAdmin.createURL(schemaUrl).openStream();
    	schemaXml = XMLType.createXML(conn, is);
			is.close();
								
			// featureDescUrl
			NodeList pathInfoNL12 =
						  ((XMLElement)xmldoc.getDocumentElement()).
							selectNodes("/sdows:featureTypeMd/sdows:featureDescUrl/text()", 
													wfsNSResolve);
			if (pathInfoNL12 != null && pathInfoNL12.getLength() > 0)
				featureDescUrl = getTextNodeValue(xmldoc, "/sdows:featureTypeMd/sdows:featureDescUrl/text()",
																		 wfsNSResolve);

			is = WFSAdmin.createURL(featureDescUrl).openStream();
    	// Each stream is read fully into an XMLType on this connection before it is closed.
    	featureDescXml = XMLType.createXML(conn, is);
			is.close();
  		}catch(Exception e){
       logger.error("Exception: " + e.getMessage());
       e.printStackTrace();
       // Any failure while reading the metadata or loading either URL, parse errors included, is
       // reported as WFS-1045 with the cause attached.
       WFSProcessor.throwWFSException("", "WFS-1045", e);
  		}

    	// performs the FT publishing
      publishFeatureType(conn, schemaXml, featureDescXml, docIds, primarySpatialPath,
                         featureMemberNS, featureMemberName, ftNSUrl, ftName,
                         spatialPaths, mandatoryPaths, tsPaths, gmInfoObjList,
                         srsNS, srsNSAlias, ftXSDRefId, genSpatialIndex, 
                         lockEnable, wfsNumPaths, wfsIndexPaths, wfsIndexPathTypes, 
                         genXMLIndex, featureCollectionNS, featureCollectionName, 
                         isGML3, ciInfoArr, hasMultipleSRSNS, wfsVers);
	}

	// escapes a value placed in a string literal of dynamic SQL that is itself
	// held in a PL/SQL string literal
	private static String nestedLiteral(String value)
	{
		if (value == null)
			return null;
		// Each quote becomes four because the value passes through two string literals. Example:
		// x'y becomes x''''y, the outer PL/SQL literal turns that into x''y inside dmlStr, and the
		// executed inner block reads it as x'y. Null is returned unchanged.
		return value.replace("'", "''''");
	}

	/**
	 * Runs the XPath against the root and returns the value of the last matching node, or null
	 * when nothing matches; with several matches the earlier values are overwritten.
	 */
	private static String getTextNodeValue(XMLDocument xmldoc, String xpathString,
                                         XMLElement wfsNSResolve) throws XSLException
  {
    String retval = null;
    NodeList pathInfoNL11 = ((XMLElement)xmldoc.getDocumentElement()).
                            selectNodes(xpathString, wfsNSResolve);
    if(pathInfoNL11!=null){
      for(int l=0; l<pathInfoNL11.getLength(); l++){
        retval = (String)pathInfoNL11.item(l).getNodeValue();
      }
    }
    return retval;
  }

  private static boolean getBooleanNodeValue(XMLDocument xmldoc, String xpathString,
                                             XMLElement wfsNSResolve) throws XSLException
  {
    String b = getTextNodeValue(xmldoc, xpathString, wfsNSResolve);
    // Absent text counts as true; otherwise only TRUE in any letter case does, so false, no or 1
    // all give false.
    if(b==null||b.toUpperCase().equals("TRUE"))
      return true;
    else
      return false;
  }

  /**
   * Returns {data type name, format, index code}; the format defaults to the empty string, which
   * the core treats like null, and the other two to null.
   */
  private static String[] processIdxPathTypes(Node pathInfoNLi){
          String[] attrs = new String[3];
          attrs[0] = null;
          attrs[1] = "";
          attrs[2] = null;
          NodeList idxPathType = pathInfoNLi.getChildNodes();
          if(idxPathType!=null){
                  for(int ii=0; ii<idxPathType.getLength(); ii++){
                          if(!WFSProcessor.canIgnoreNode(idxPathType.item(ii))){
                                  Node n = (Node)idxPathType.item(ii);
                                  if(n.getLocalName().equals("pathTypeName")){
                                          attrs[0] = WFSAdmin.getNodeValue(n);
                                  }else if(n.getLocalName().equals("pathTypeFormat")){
                                          attrs[1] = WFSAdmin.getNodeValue(n);
                                  }else if(n.getLocalName().equals("indexType")){
                                          // Only exact upper-case BTREE and UNIQUE map to 1 and 0;
                                          // other text is kept as is, and the core then creates no
                                          // secondary index for that row.
                                          attrs[2] = WFSAdmin.getNodeValue(n);
                                          //reset indexType to 1 or 0, 1 if BTREE, 0 if UNIQUE

                                          if(attrs[2]!=null && attrs[2].equals("BTREE"))
                                                  attrs[2] = "1";//bt
                                          else if(attrs[2]!=null && attrs[2].equals("UNIQUE"))
                                                  attrs[2] = "0";//unique
                                  }
                          }
                  }
          }
          return attrs;
  }

  private static ArrayList extractNSRoot(XMLElement doc){
          // Root namespace definitions come from the root element's attributes only; nested
          // declarations are collected separately by extractNSHt.
          return WFSProcessor.populateNameSpaceDefnList(GetCapabilitiesRequest.processRootAttrs(doc));
  }

  /**
   * Walks the element tree depth-first, recording each element's xmlns:prefix and default xmlns
   * attributes in h, keyed by the element and its path-qualified attribute name. Any failure is
   * reported as WFS-1045 without the cause.
   */
  private static void extractNSHt(Node doc, Hashtable h) throws WFSException
  {
    try
    {
      Node child, sibling;
      NamedNodeMap atts = doc.getAttributes();
      for(int i=0; i < atts.getLength(); i++){
          Node attr = (Node)atts.item(i);
          WFSAdmin.print("attrNode Name : " + attr.getNodeName());
          WFSAdmin.print("attrNode Value : " + attr.getNodeValue());
          // Leading and trailing spaces are trimmed before the prefix test, whereas the
          // default-namespace test needs the exact name xmlns.
          if(attr.getNodeName().trim()
                               .startsWith("xmlns:")){
              //get local name includes all ancestors
              String tmp = WFSProcessor.getPathQualifiedName(doc, attr);
              Object[] tmp2 = new Object[2];
              tmp2[0] = doc;
              tmp2[1] = tmp;
              h.put(tmp2, attr.getNodeValue());
          }else if(attr.getNodeName().equals("xmlns")){
              //default namespace
              Object[] tmp2 = new Object[2];
              tmp2[0] = doc;
              tmp2[1] = WFSProcessor.getPathQualifiedName(doc, attr);
              h.put(tmp2, attr.getNodeValue());
          }
      }

      // The next sibling is fetched before recursing; only Element children are visited, so text
      // and comment children are skipped, and recursion depth equals the nesting depth.
      for(child = doc.getFirstChild(); child != null; child = sibling) {
              sibling = child.getNextSibling();
              if (child instanceof Element) {
              extractNSHt((Node)child, h);
              }
      }
    }catch(Exception e){
      logger.error("Exception: " + e.getMessage());
			e.printStackTrace();
      WFSProcessor.throwWFSException("", "WFS-1045", null);
    }
  }

  //expand the path that mixes abbr. and qualified paths
  //into a single string representing the whole list
  private static String expandNSPathAsStr(String originalStr,
                                          ArrayList nsList,
                                          Hashtable h,
                                          Node doc) throws WFSException{
          // Example: with prefix p declared on the context element, p:a/@p:b/c becomes ns(p),
          // NS_SEP, a; then ns(p), NS_SEP, @b; then WFSConstants.NULL, NS_SEP, c, all joined by
          // SPATIALPATHELEMSEP. Null input gives null.
          if(originalStr==null)
                  return null;
          // StringTokenizer skips empty tokens, so leading, trailing or doubled slashes add no
          // steps.
          StringTokenizer st = new StringTokenizer(originalStr, "/");
          String tmp = "";
          String s = "";
          boolean firstPass = true;
          int lastValidIndex = 0;
          while(st.hasMoreTokens()){
                  String tmpStr = null;
                  boolean attrFlag = false;
                  String currItem = st.nextToken();
                  if(currItem==null&&currItem.equals("")){
                          //do nothing if the string is null
                  }else if(currItem.indexOf(":")>-1){
                          if(currItem.indexOf("@")==0)
                                  attrFlag = true;
                          // For an attribute like @p:b, the @ is removed from the prefix before
                          // lookup and restored in front of the local part afterwards.
                          String elName = currItem.substring(0, currItem.indexOf(":"));
                          if(attrFlag)
                                  elName = elName.substring(1);
                          String localPart = currItem.substring(currItem.indexOf(":")+1);
                          //if tmpStr (namespace here) hasn't been resolved yet
                          if(tmpStr==null){
                                  // The prefix is resolved through h in the context of doc; an
                                  // unresolved prefix is reported as WFS-1044.
                                  String ns_tmp = WFSProcessor.resolveNSValue(h, doc, "xmlns:"+elName);
                                  if(ns_tmp==null){
                                                  WFSProcessor.throwWFSException("", "WFS-1044", null);
                                  }
                                  //now resolve the NS
                                  if(!attrFlag)
                                          tmpStr = ns_tmp + CacheConstants.NS_SEP + localPart;
                                  else
                                          tmpStr = ns_tmp + CacheConstants.NS_SEP + "@" + localPart;
                          }
                  }else{
                          if(currItem.indexOf("@")==0){
                                  attrFlag = true;
                          }
                          // Unprefixed steps keep any leading @ in the token itself and get the
                          // WFSConstants.NULL namespace marker.
                          tmpStr = WFSConstants.NULL + CacheConstants.NS_SEP + currItem;
                  }
                  if(firstPass)
                  {
                          s = s + tmpStr;
                          firstPass = false;
                  }
                  else
                  {
                          // The separator goes between steps only, so a single-step path has none.
                          s = s + CacheConstants.SPATIALPATHELEMSEP+tmpStr;
                  }
          }
          return s;
  }

  /**
   * Missing child elements leave their slot null; only the separator path is namespace-expanded,
   * with its own element as context.
   */
  private static String[] processPathSeparator(Node compNode, ArrayList nsList, Hashtable h) throws WFSException{
          //[0] is startArrayIndex, [1] is nextArrayIndex, [2] is the separatorPath
          String[] pathSepInfo = new String[3];
          NodeList childNodeList = compNode.getChildNodes();
          if(childNodeList!=null){
                  for(int k=0; k < childNodeList.getLength(); k++){
                          if(!WFSProcessor.canIgnoreNode(childNodeList.item(k))){
                                  Node childNode = (Node)childNodeList.item(k);
                                  if(childNode.getLocalName().equals("startArrayIndex")){
                                          pathSepInfo[0] = (String)WFSAdmin.getNodeValue(childNode);
                                  }else if(childNode.getLocalName().equals("nextArrayIndex")){
                                          pathSepInfo[1] = (String)WFSAdmin.getNodeValue(childNode);
                                  }else if(childNode.getLocalName().equals("separatorPath")){
                                          pathSepInfo[2] = expandNSPathAsStr(WFSAdmin.getNodeValue(childNode),
                                                                                  nsList, h, childNode);
                                  }
                          }
                  }
          }
          return pathSepInfo;
  }

  /**
   * Every non-ignorable child of the paths element is taken as a path, whatever its name; each
   * yields one Path added to pathInfo in document order.
   */
  private static void populatePathsNode(Node compNode,
                                        PathInfo pathInfo, ArrayList rt, Hashtable h) throws WFSException{
      NodeList pathsNL = compNode.getChildNodes();
      for(int k=0; k < pathsNL.getLength(); k++){
              Node pathNode = pathsNL.item(k);
              if(!WFSProcessor.canIgnoreNode(pathNode)){
                      String pathVal = (String)WFSAdmin.getNodeValue(pathNode);
                      WFSAdmin.print("pathVal:"+pathVal);
                      if(pathVal!=null){
                              // pathVal is checked for null first, so expandNSPath never returns
                              // null here.
                              Path p = expandNSPath(pathVal, rt, h, pathNode);
                              WFSAdmin.print("pathContent:"+p.getValue());
                              pathInfo.addPath(p);
                      }
              }
      }
  }

  /**
   * Unlike populatePathsNode, only path elements inside paths children are taken; other names are
   * ignored at both levels.
   */
  static void populateCollectionPathInfoNode(Node compNode,
                                          PathInfo pathInfo, ArrayList rt, Hashtable h) throws WFSException{
    NodeList compInfo = compNode.getChildNodes();
    for(int x=0; x < compInfo.getLength(); x++){
            Node compNode_inner = (Node)compInfo.item(x);
            if(!WFSProcessor.canIgnoreNode(compNode_inner)){
            if(compNode_inner.getLocalName().equals("paths")){
                    NodeList pathNL = compNode_inner.getChildNodes();
                    for(int i2=0; i2 < pathNL.getLength(); i2++){
                                    Node pathNode = (Node)pathNL.item(i2);
                                    if(!WFSProcessor.canIgnoreNode(pathNode)){
                           if(pathNode.getLocalName().equals("path")){
                           String pathVal = (String)WFSAdmin.getNodeValue(pathNode);
                           WFSAdmin.print("pathVal:"+pathVal);
                           if(pathVal!=null){
                                   Path p = expandNSPath(pathVal, rt, h, pathNode);
                                   WFSAdmin.print("pathContent:"+p.getValue());
                                   pathInfo.addPath(p);
                           }
                           }
                   }
            }
            }
    }
    }
  }

  //expand the path that mixes abbr. and qualified paths
  //into a Path of path elements
  private static Path expandNSPath(String originalStr,
                                          ArrayList nsList,
                                          Hashtable h,
                                          Node doc) throws WFSException{
          // Same tokenising and namespace rules as expandNSPathAsStr, but each step becomes a
          // PathElement of namespace and local name instead of part of a joined string.
          if(originalStr==null)
                  return null;
          StringTokenizer st = new StringTokenizer(originalStr, "/");
          String tmp = "";
          String s = "";
          boolean firstPass = true;
          Path path = new Path();
          PathElement pathElem = null;
          int lastValidIndex = 0;
          while(st.hasMoreTokens()){
                  String tmpStr = null;
                  boolean attrFlag = false;
                  String currItem = st.nextToken();
                  if(currItem==null&&currItem.equals("")){
                          //do nothing if the string is null
                  }else if(currItem.indexOf(":")>-1){
                          if(currItem.indexOf("@")==0)
                                  attrFlag = true;
                          String elName = currItem.substring(0, currItem.indexOf(":"));
                          if(attrFlag)
                                  elName = elName.substring(1);
                          String localPart = currItem.substring(currItem.indexOf(":")+1);
                          //if tmpStr (namespace here) hasn't been resolved yet
                          if(tmpStr==null){
                                  // Resolution uses the path element node as context, so prefixes
                                  // declared on it or its ancestors are found.
                                  String ns_tmp = WFSProcessor.resolveNSValue(h, doc, "xmlns:"+elName);
                                  if(ns_tmp==null){
                                                  WFSProcessor.throwWFSException("", "WFS-1044", null);
                                  }
                          //now resolve the NS
                          if(!attrFlag){
                                  // Attribute steps store @ in front of the local name, keeping
                                  // the namespace separate.
                                  pathElem = new PathElement();
                                  pathElem.set(ns_tmp, localPart);
                          }else{
                              pathElem = new PathElement();
                              pathElem.set(ns_tmp, "@"+localPart);
                          }
                          }
                  }else{
                          if(currItem.indexOf("@")==0){
                                  attrFlag = true;
                          }
                          // Unprefixed steps get the WFSConstants.NULL namespace and the raw
                          // token, @ included.
                          pathElem = new PathElement();
                          pathElem.set(WFSConstants.NULL, currItem);
                  }
                  // One element is appended per token, so the Path has as many elements as the
                  // text has non-empty steps.
                  path.add(pathElem);
          }
          return path;
  }
}
