/*
 * Builds the gml:boundedBy element for a GetFeature result collection, using the response's
 * bounding box, SRID, SRS namespace and dimension count. The two static methods differ only in
 * output form. One writes a gml:Box with comma-joined coordinate tuples, and the other writes a
 * gml:Envelope with a space-separated posList and an srsDimension attribute. Both pick srsName the
 * same way, and both fall back to a null element holding WFSConstants.UNKNOWN when the response
 * has no updated box.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Text;

/**
 * GetFeatureProcess10 Class
 */
public class GetFeatureProcess10 {
    /**
     * Logger
     */
  static Logger logger =  Logger.getLogger(
        "oracle.spatial.wfs.GetFeatureProcess10");
    /**
     * Constructor
     * @throws WFSException
     * 
     */
    public GetFeatureProcess10() throws WFSException {
    }

    /**
     * Generates the collection geographic bounding box (defined by the
     * <code>boundedBy</code> element of the result document).
     * 
     * @param col
     *            target parent.
     * @param response
     *            holds the information about the collection geographic
     *            bounding box.
     * @throws WFSException
     */
    static void generateCollectionBBox(XMLElement col,
            GetFeatureResponse response, WFSRequest request, Connection conn)
            throws WFSException {
        // The box holds one corner's values followed by the other's, one value per dimension, so
        // two dimensions use four values.
        double[] bbox = response.getBBox();
        String srid = response.getSRID();
        String srid_prefix = response.getSRSNS();
        String type = null;
        try {
        // type is the text before the first colon, so "EPSG:4326" gives "EPSG", while a bare
        // "4326" or a null SRID gives null.
        if (srid == null || srid.indexOf(":") <= -1) {
						type = null;
				} else {
					  type = srid.substring(0,srid.indexOf(":"));
				}
		} catch (Exception e) {
			logger.finest("srsInfo is " + srid);
			logger.finest("Exception: " + e.getStackTrace());
		        }
        XMLDocument document = response.getXMLDocument();
        // target = <boundedBy>
        XMLElement target = (XMLElement) document.createElementNS(
                CacheConstants.GML_URL, "gml:boundedBy");
        if (response.hasUpdatedBBox()) {
            // target1 = <Box>
            XMLElement target1 = (XMLElement) document.createElementNS(
                    CacheConstants.GML_URL, "gml:Box");
            // An SRID already prefixed with SDO or EPSG, in any letter case, is used verbatim.
            if (type != null && (type.equalsIgnoreCase("SDO")||
              type.equalsIgnoreCase("EPSG"))) {
              target1.setAttribute("srsName", srid);
            } else {
             
            try {
	              if (srid_prefix == null) {
	                    // A bare numeric SRID is labelled EPSG unless isLegacy reports it as
	                    // legacy, in which case it gets the SDO prefix; SRID "0" becomes just
	                    // "SDO:".
	                    if (!WFSProcessor.isLegacy(new Integer(srid), conn)) {
	                        target1.setAttribute("srsName", "EPSG:" + srid);
	                    } else {
	                        if(srid.equals("0"))
	                            target1.setAttribute("srsName", "SDO:");
	                        else
	                        	target1.setAttribute("srsName", "SDO:" + srid);
	                    }
	                } else {
	                    // With an SRS namespace, the name from getSRName is written under the
	                    // srsNSAlias prefix, and that prefix is bound to the namespace on the Box
	                    // itself.
	                    String srName = WFSProcessor.getSRName(srid_prefix, srid, request, conn);
	                    target1.setAttribute("srsName", 
	                        "srsNSAlias:" + srName);
	                    target1.setAttributeNS("http://www.w3.org/2000/xmlns/",
	                        CacheConstants.XMLNS + "srsNSAlias", srid_prefix);
	                }
	        } catch (WFSException ex) {
	    	    throw ex;
	    	} catch (SQLException e) {
                // SQL failures are reported as WFS error WFS-1034; WFSExceptions pass through
                // unchanged.
                WFSProcessor.throwWFSException(request,"WFS-1034", e);
            }
            }

            // The element is attached only after srsName is settled, so a failure above leaves col
            // untouched.
            col.appendChild(target);
            target.appendChild(target1);
            // coordinates = <coordinates>, child of <Box>
            XMLElement coordinates = (XMLElement) document.createElementNS(CacheConstants.GML_URL, "gml:coordinates");
            target1.appendChild(coordinates);

            // fill in the actual values
            Text textNode=null;
            // Example: with two dimensions and box {1, 2, 3, 4}, the text is "1.0,2.0 3.0,4.0";
            // with three dimensions it reads "x,y,z x,y,z".
            if (response.getDimensions() == 1) {
               textNode = document.createTextNode(bbox[0] + " " + bbox[1]);
            } else if (response.getDimensions() == 2) {
                textNode =
                    document.createTextNode((bbox[0] + "," + bbox[1]) + " "
                            + (bbox[2] + "," + bbox[3]));
            } else if (response.getDimensions() == 3) {
               textNode =
                    document.createTextNode((bbox[0] + "," + bbox[1]) + "," + bbox[2]+" "
                            + (bbox[3] + "," + bbox[4])+","+bbox[5]);
            }
            coordinates.appendChild(textNode);
        } else {
            // When no box was computed, the GML 2 style gml:null marker is emitted instead.
            XMLElement target1 = (XMLElement) document.createElementNS(
                    CacheConstants.GML_URL, "gml:null");
            Text textNode = document.createTextNode(WFSConstants.UNKNOWN);
            target1.appendChild(textNode);
            target.appendChild(target1);
            col.appendChild(target);
        }
    }

    /**
     * Generates the bounding box using <code>gml:Envelope</code>.
     * 
     * @param col XMLElement
     * @param response GetFeatureResponse
     * @param request WFSRequest
     * @param conn connection
     * @throws WFSException
     */
    static void generateCollectionEnvelope(XMLElement col,
            GetFeatureResponse response, WFSRequest request, Connection conn)
            throws WFSException {
        double[] bbox = response.getBBox();
        String srid = response.getSRID();
        String srid_prefix = response.getSRSNS();

        String type = null;
        try {
        if (srid == null || srid.indexOf(":") <= -1) {
						type = null;
				} else {
					  type = srid.substring(0,srid.indexOf(":"));
				}
		} catch (Exception e) {
			logger.finest("srsInfo is " + srid);
			logger.finest("Exception: " + e.getStackTrace());
		        }
        XMLDocument document = response.getXMLDocument();
        // target = <boundedBy>
        XMLElement target = (XMLElement) document.createElementNS(
                CacheConstants.GML_URL, "gml:boundedBy");
        // The srsName choice below follows the same rules as generateCollectionBBox.
        if (response.hasUpdatedBBox()) {
            // target1 = <Envelope>
            XMLElement target1 = (XMLElement) document.createElementNS(
                    CacheConstants.GML_URL, "gml:Envelope");
            if (type != null && (type.equalsIgnoreCase("SDO")||
              type.equalsIgnoreCase("EPSG"))) {
              target1.setAttribute("srsName", srid);
            } else {
	            try {
		              if (srid_prefix == null) {
		                    if (!WFSProcessor.isLegacy(new Integer(srid), conn)) {
		                        target1.setAttribute("srsName", "EPSG:" + srid);
		                    } else {
		                    	if(srid.equals("0"))
		                    		target1.setAttribute("srsName", "SDO:");
		                    	else
		                        target1.setAttribute("srsName", "SDO:" + srid);
		                    }
		                } else {
		                    String srName = WFSProcessor.getSRName(srid_prefix, srid, request, conn);
		                    target1.setAttribute("srsName",
		                        "srsNSAlias:" + srName);
		                    target1.setAttributeNS("http://www.w3.org/2000/xmlns/", 
		                        CacheConstants.XMLNS + "srsNSAlias", srid_prefix);
		                }
		        } catch (WFSException ex) {
		    	    throw ex;
		    	} catch (SQLException e) {
		            WFSProcessor.throwWFSException(request,"WFS-1034", e);
		    	}
            }

            col.appendChild(target);
            target.appendChild(target1);
            XMLElement poslist = (XMLElement)document.createElementNS(CacheConstants.GML_URL,
                    "gml:posList");
            // srsDimension tells readers how many posList values form one position.
            poslist.setAttribute("srsDimension", (response.getDimensions() + ""));
            target1.appendChild(poslist);

            // fill in the actual values
            Text textNode=null;
            // Example: with two dimensions and box {1, 2, 3, 4}, the posList is "1.0 2.0 3.0 4.0",
            // the same order as the Box form but with spaces only.
            if (response.getDimensions() == 1) {
               textNode = document.createTextNode(bbox[0] + " " + bbox[1]);
            } else if (response.getDimensions() == 2) {
                textNode =
                    document.createTextNode((bbox[0] + " " + bbox[1]) + " "
                            + (bbox[2] + " " + bbox[3]));
            } else if (response.getDimensions() == 3) {
               textNode =
                    document.createTextNode((bbox[0] + " " + bbox[1]) + " " + bbox[2]+" "
                            + (bbox[3] + " " + bbox[4])+" "+bbox[5]);
            }
            poslist.appendChild(textNode);
        } else {
              // Unlike the Box variant's gml:null, this form writes gml:Null with a capital N.
              XMLElement target1 = 
                    (XMLElement)document.createElementNS(
									CacheConstants.GML_URL, "gml:Null");
               		Text textNode = document.createTextNode(WFSConstants.UNKNOWN);
             	target1.appendChild(textNode);
             target.appendChild(target1);
            col.appendChild(target);
        }
    }

}
