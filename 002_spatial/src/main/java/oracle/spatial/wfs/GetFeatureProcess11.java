/*
 * Builds the gml:boundedBy envelope for a GetFeature response and looks up per-column namespace
 * aliases from the WFS metadata tables. generateCollectionEnvelope reads the bounding box, SRID
 * and SRS namespace held by the GetFeatureResponse. It picks the srsName form from the SRID
 * prefix, the request's namespace, any custom prefix for the feature type, and the URN-form flag.
 * It then writes the lower and upper corners, swapping the first two axes when
 * GML3g.reverseAxisOrder asks for it. getVaryingAliases runs two prepared queries in sequence:
 * feature type name to id, then id and column to alias.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.GML3g;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Text;

/**
 * Helper methods for building GetFeature responses.
 */




public class GetFeatureProcess11 {
    static Logger logger = Logger.getLogger("oracle.spatial.wfs.GetFeatureProcess11");

    public GetFeatureProcess11() throws WFSException {
    }

        /*********************************************************************
                  generateCollectionEnvelope
         *************************************************************
         * Generate a BoundedBy block.
         *
         *********************************************************************/


    static void generateCollectionEnvelope(XMLElement root, GetFeatureResponse
            wfsres, WFSRequest req, Connection conn)    throws WFSException {

        String typeItem;
        String customSRSNamePrefixes = null;

        GetFeatureRequest gfr = (GetFeatureRequest)(req.getRequest());
        // Only the first type name of the first query decides which custom SRS name prefixes
        // apply, even when the request holds several queries.
        ArrayList queries = ((Query)(gfr.getQueries().get(0))).getTypeNames();
        typeItem = (String)queries.get(0);
        // Custom prefixes are fetched only for feature types that have an entry in the cache
        // manager's feature-type SRS map; otherwise customSRSNamePrefixes stays null.
        if (req.getCacheManager().getFeatureTypeSRS().get(typeItem) != null)
            customSRSNamePrefixes = req.getCacheManager().getFeatureTypeSRSCustomSRSNamePrefixes(typeItem);
        logger.finest("GetFeatureProcess11.generateCollectionEnvelope typeItem: "+typeItem);
        logger.finest("GetFeatureProcess11.generateCollectionEnvelope customSRSNamePrefixes: "+customSRSNamePrefixes);

        // For d dimensions the first d values are the lower corner and the next d the upper
        // corner, e.g. 2D is [minX, minY, maxX, maxY].
        double bbox[]=wfsres.getBBox();
        String srsInfo = (String)wfsres.getSRID();
        logger.finest("srsInfo in generateCollectionEnvelope method:" + srsInfo);
        String srsns = (String)wfsres.getSRSNS();

        String srsAlias = null;
        String srsName = null;

        try {
            // The alias is the part of the srs info before the first ':'
            if ( (srsInfo == null) || (srsInfo.indexOf(":") <= -1) ) {
                srsAlias = null;
            } else {
                // For example "EPSG:4326" gives the alias "EPSG", while a bare "4326" has no ':'
                // and leaves the alias null.
                srsAlias = srsInfo.substring(0, srsInfo.indexOf(":"));
            }

        } catch (Exception ex) {
            logger.finest("srsInfo is " + srsInfo);
            logger.finest("Exception: " + ex.getStackTrace());
        }

        XMLDocument doc = (XMLDocument)wfsres.getXMLDocument();
        XMLElement el1 = (XMLElement)doc.createElementNS(CacheConstants.GML_URL,"gml:boundedBy");
        if (wfsres.hasUpdatedBBox()){
            XMLElement el2;
            el2 = (XMLElement)doc.createElementNS(CacheConstants.GML_URL,"gml:Envelope");

            // An srs info already prefixed with SDO or EPSG is used as is.
            if ( (srsAlias != null) && (srsAlias.equalsIgnoreCase("SDO") || srsAlias.equalsIgnoreCase("EPSG")) ) {
                // Such a value is copied verbatim, e.g. "SDO:8307" becomes srsName="SDO:8307".
                el2.setAttribute("srsName", srsInfo);
            } else {
                try {
                    // Precedence is an SRS namespace first, then a custom prefix, then the plain
                    // EPSG forms. On the EPSG path srsInfo is parsed as an Integer, so it is
                    // expected to be a bare number.
                    if (srsns == null) {
                        if (customSRSNamePrefixes == null) {
                            boolean islegacy = WFSProcessor.isLegacy(new Integer(srsInfo), conn);
                            if (islegacy) {
                                if (srsInfo.equals("0")) {
                                    // The URN flag is compared case-insensitively with "TRUE". For
                                    // SRID 4326 this yields "urn:ogc:def:crs:EPSG::4326",
                                    // otherwise "EPSG:4326".
                                    if (req.getIs_srsname_in_urn_form().equalsIgnoreCase("TRUE"))
                                        el2.setAttribute("srsName", "urn:ogc:def:crs:EPSG::0");
                                    else
                                        el2.setAttribute("srsName", "EPSG:" + srsInfo);
                                } else {
                                    if(req.getIs_srsname_in_urn_form().equalsIgnoreCase("TRUE"))
                                        el2.setAttribute("srsName", "urn:ogc:def:crs:EPSG::" + srsInfo);
                                    else
                                        el2.setAttribute("srsName", "EPSG:" + srsInfo);
                                }
                            } else {
                                if(req.getIs_srsname_in_urn_form().equalsIgnoreCase("TRUE"))
                                    el2.setAttribute("srsName", "urn:ogc:def:crs:EPSG::" + srsInfo);
                                else
                                    el2.setAttribute("srsName", "EPSG:" + srsInfo);
                            }
                        } else {
                            // The prefix is concatenated directly, so a prefix "MYSRS:" with SRID
                            // 4326 gives "MYSRS:4326".
                            el2.setAttribute("srsName", customSRSNamePrefixes + srsInfo);
                        }
                    } else {
                        srsName = WFSProcessor.getSRName(srsns, srsInfo, req, conn);
                        // The srsName refers to the srsNSAlias prefix. The next line declares that
                        // prefix on the Envelope, bound to the namespace URI in srsns.
                        el2.setAttribute("srsName", "urn:ogc:def:crs:srsNSAlias:" + srsName);
                        el2.setAttributeNS("http://www.w3.org/2000/xmlns/", CacheConstants.XMLNS + "srsNSAlias", srsns);
                    }
                } catch (WFSException ex) {
                    // A WFSException is rethrown unchanged, so only SQLExceptions are wrapped
                    // under code WFS-1034.
                    throw ex;
                } catch (SQLException se) {

                    WFSProcessor.throwWFSException(req, "WFS-1034", se);
                }
            }

            // The boundedBy block is attached only once the srsName has been resolved. When the
            // response has no updated bbox, nothing is added to root.
            root.appendChild(el1);
            el1.appendChild(el2);

            XMLElement lowCorner = (XMLElement)doc.createElementNS(CacheConstants.GML_URL,"gml:lowerCorner");
            XMLElement highCorner = (XMLElement)doc.createElementNS(CacheConstants.GML_URL,"gml:upperCorner");

            el2.appendChild(lowCorner);
            el2.appendChild(highCorner);

            Text txt=null;
            // Read the coordinate axis sequence ordering property
            String cnsdrCoordAxisSeqOrdering =
                WSProperties.getProperty(WFSConstants.GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING);
            logger.finest("GetFeatureProcess11.generateCollectionEnvelope considerCoordAxisSeqOrdering: "+cnsdrCoordAxisSeqOrdering);
            // The property must be an integer string. Integer.parseInt throws
            // NumberFormatException on a missing or non-numeric value.
            int iCnsdrCoordAxisSeqOrdering = Integer.parseInt(cnsdrCoordAxisSeqOrdering);
            logger.finest("GetFeatureProcess11.generateCollectionEnvelope cnsdrCoordAxisSeqOrdering: "+iCnsdrCoordAxisSeqOrdering);
            // The SRID passed to reverseAxisOrder drops an SDO/EPSG alias: "EPSG:4326" is cut
            // after its last ':' to 4326, and other values are parsed as they are. A result of 1
            // means swap the first two axes.
            int switchXY = 0;
            // Check if the axis order needs to be reversed for the data with this srid.
            try {
               // Consider the CoordAxisSeqOrdering and check for this srid.
               switchXY = GML3g.reverseAxisOrder(iCnsdrCoordAxisSeqOrdering, Integer.parseInt(
                   ((srsAlias != null) && (srsAlias.equalsIgnoreCase("SDO") || srsAlias.equalsIgnoreCase("EPSG")))
                       ? srsInfo.substring(srsInfo.lastIndexOf(":") + 1) : srsInfo), conn);

            } catch (DataException e) {
                // Every failure of the axis-order lookup is reported under the same code,
                // WFS-1062.
                WFSProcessor.throwWFSException(req, "WFS-1062", e);
            } catch (SQLException e) {
                WFSProcessor.throwWFSException(req, "WFS-1062", e);
            } catch (Exception e) {
                WFSProcessor.throwWFSException(req, "WFS-1062", e);
            }
            logger.finest("GetFeatureProcess11.generateCollectionEnvelope switchXY: "+switchXY);
            // Only dimensions 1, 2 and 3 produce coordinate text. In one dimension both branches
            // write bbox[0] and bbox[1] unchanged.
            if(switchXY != 1) {
                // keep the stored axis order
                if(wfsres.getDimensions()==1)
                    txt=doc.createTextNode(bbox[0]+"");
                else
                if(wfsres.getDimensions()==2)
                    txt=doc.createTextNode(bbox[0]+" "+bbox[1]);
                else
                if(wfsres.getDimensions()==3)
                    txt=doc.createTextNode(bbox[0]+" "+bbox[1]+" "+bbox[2]);
                // Example 2D bbox [10, 20, 30, 40] in stored order gives lowerCorner "10 20" and
                // upperCorner "30 40".
                lowCorner.appendChild(txt);
                if(wfsres.getDimensions()==1)
                    txt=doc.createTextNode(bbox[1]+"");
                else
                if(wfsres.getDimensions()==2)
                    txt=doc.createTextNode(bbox[2]+" "+bbox[3]);
                else
                if(wfsres.getDimensions()==3)
                    txt=doc.createTextNode(bbox[3]+" "+bbox[4]+" "+bbox[5]);
                highCorner.appendChild(txt);
            }
            else {
                // swap the first two axes
                if(wfsres.getDimensions()==1)
                    txt = doc.createTextNode(bbox[0]+"");
                else
                if(wfsres.getDimensions()==2)
                    txt = doc.createTextNode(bbox[1]+" "+bbox[0]);
                else
                if(wfsres.getDimensions()==3)
                    txt = doc.createTextNode(bbox[1]+" " + bbox[0] + " "+bbox[2]);
                // Swapped, the same 2D bbox gives "20 10" and "40 30". In 3D, [x1,y1,z1,x2,y2,z2]
                // gives "y1 x1 z1" and "y2 x2 z2", so z stays last.
                lowCorner.appendChild(txt);
                if(wfsres.getDimensions()==1)
                    txt = doc.createTextNode(bbox[1]+"");
                else
                if(wfsres.getDimensions()==2)
                    txt = doc.createTextNode(bbox[3]+" " + bbox[2]);
                else
                if(wfsres.getDimensions()==3)
                    txt = doc.createTextNode(bbox[4]+" "+ bbox[3]+" "+ bbox[5]);
                highCorner.appendChild(txt);
            }
        }
        return;
   }

   /*
    * This method returns the tag Alias or the VaryingNSAlias for a given column in a given Feature Type
    */

   protected static String getVaryingAliases(Connection conn,String featureType,String colName) throws Exception{
     // Returns the ftVaryingNSAlias stored for colName of the named feature type, or null when no
     // tag row matches. An unknown feature type throws instead.
     String retcolVaryingNSAlias = null;
     OraclePreparedStatement stmt=null;
     OracleResultSet rset =null;
     // -1 marks "not found" and is tested once the first query's resources are released.
     int featureTypeIdentifier = -1;

     String query1 = "select featureTypeId from mdsys.WFS_FeatureType$ where featuretypename = ?";
     try{
     stmt=(OraclePreparedStatement)conn.prepareStatement(query1);
     stmt.setString(1,featureType);
     logger.finest("Query for getting featureTypeId: "+query1);
     logger.finest("Parameter 1 : "+featureType);
     rset = (OracleResultSet)stmt.executeQuery();

     // Only the first row is read, so if several rows share the name, the first one returned wins.
     if(rset.next()){
          featureTypeIdentifier = rset.getInt(1);
     }
     } finally{
         if(rset!=null)
             rset.close();
         if(stmt!=null)
             stmt.close();
         // The finally block closes the result set and statement, then clears the prepared
         // statement for this SQL through WFSUtil, even when the query throws.
         WFSUtil.clearPreparedCallableStatementsfromWLS(conn, query1, true);
     }
     // A missing feature type raises a plain Exception, not a WFSException, and the alias query is
     // never run.
     if(featureTypeIdentifier == -1)
        throw new Exception("FEATURE TYPE DOES NOT EXIST");
     logger.finest("featureTypeId: "+featureTypeIdentifier);
     String qry = "select ftVaryingNSAlias from mdsys.WFS_FeatureTypeTags$ where featuretypeid = ? and columnname = ?";
     try{
     // stmt and rset are reused for the second query. The first pair was already closed in the
     // finally block above.
     stmt=(OraclePreparedStatement)conn.prepareStatement(qry);
     stmt.setInt(1,featureTypeIdentifier);
     stmt.setString(2,colName);
     logger.finest("Query for getVaryingAliases: "+qry);
     logger.finest("Parameter 1 : "+featureTypeIdentifier);
     logger.finest("Parameter 2 : "+colName);
     rset = (OracleResultSet)stmt.executeQuery();

     // When no tag row exists for this column, retcolVaryingNSAlias stays null and null is
     // returned.
     if(rset.next()){
          retcolVaryingNSAlias = rset.getString(1);
     }
     } finally {
         if(rset!=null)
             rset.close();
         if(stmt!=null)
             stmt.close();
         // The second statement is cleared the same way as the first, so each of the two SQL
         // strings is released after use.
         WFSUtil.clearPreparedCallableStatementsfromWLS(conn, qry, true);
     }
     if(retcolVaryingNSAlias==null)
       logger.finest("tagAlias is NULL");
     else
        logger.finest("tagAlias for featureType: "+ featureType+ " and its column: "+colName+" is: "+retcolVaryingNSAlias);

     return retcolVaryingNSAlias;
   }
}
