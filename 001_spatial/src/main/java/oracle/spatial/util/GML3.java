package oracle.spatial.util;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.ElementExtractor;
import oracle.spatial.geometry.J3D_Geometry;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * Converts JGeometry objects into GML 3.1.1 geometry fragments.<br>
 * Coordinate dimension is 2D, or 3D.<br>
 * Objects Supported:<br>
 * Point, Curve (line strings, arcs, compound curves and NURBS curves),
 * Polygon (simple, rectangle, circle and compound rings, with holes),
 * CompositeSurface, MultiPoint, MultiCurve, MultiSurface, MultiGeometry,
 * Solid, CompositeSolid and MultiSolid.<br>
 * Output support for Non-OGC Geometry type: 2005; it can be identified by 2nd
 * parameter of elem_info.<br>
 */
public class GML3 {
	/**
	 * These fields are static, so every converter instance and thread shares one connection, name
	 * space and alias.
	 */
	static Logger logger = Logger.getLogger("oracle.spatial.util.GML3");
	protected static Connection _conn;// used for SRS lookups and element extraction
	protected static String _srsNameSpace;
	/**
	 * The alias stays "Non-SDO" only until a call that takes nspace and srsalias clears it to
	 * null.
	 */
	protected static String _srsAlias = "Non-SDO";

	/**
	 * Set connection to use.
	 * @param con   Database connection.
	 */
	public static void setConnection(Connection con) {
		_conn = con;
	}

	/**
	 * Set sdo_srsname to use for GML name space.
	 * @param nspace   String value representing name-space (http/urn:).
	 */
	public static void setsrsNameSpace(String nspace) {
		_srsNameSpace = nspace;
	}

	/**
	 * Set sdo_srsalias to use for srsName in GML block syntax.
	 * @param alias   String value representing alias used in gml:srsName attribute.
	 */
	public static void setsrsAlias(String alias) {
		_srsAlias = alias;
	}

	// These 2 routines are used to create counter-clock-wise polygon boundary
	// polygon output
	/* do counter-clockwise(CCW) as outer polygon */
	protected void CCWOutputRectangle(int dim, double[] ords, int offset,
			StringBuffer sb) throws Exception, IOException {
		double ll_x = 0, ll_y = 0, ur_x = 0, ur_y = 0, ul_x = 0, ul_y = 0;
		double lr_x = 0, lr_y = 0;
		if (dim == 2) {
			ll_x = ords[offset]; // lower left
			ll_y = ords[offset + 1];
			ur_x = ords[offset + 2]; // upper right
			ur_y = ords[offset + 3];
			ul_x = ll_x;
			ul_y = ur_y; // upper left
			lr_x = ur_x;
			lr_y = ll_y; // lower right
			// Writes ll, lr, ur, ul and repeats ll to close the ring. Corners 0,0 and 2,1 give
			// "0.0 0.0 2.0 0.0 2.0 1.0 0.0 1.0 0.0 0.0 ".
			sb.append(ll_x + " " + ll_y + " " + lr_x + " " + lr_y + " " + ur_x
					+ " " + ur_y + " " + ul_x + " " + ul_y + " " + ll_x + " "
					+ ll_y + " ");
		} else if (dim == 3) {
			ll_x = ords[offset]; // lower left
			ll_y = ords[offset + 1];
			double ll_z = ords[offset + 2];
			ur_x = ords[offset + 3]; // upper right
			ur_y = ords[offset + 4];
			double ur_z = ords[offset + 5];
			double[] inArray = { ll_x, ll_y, ll_z, ur_x, ur_y, ur_z }; // rect

			// The two corners are wrapped as a one-ring polygon {1, 1003, 3}, and the extracted
			// element supplies the explicit vertices three ordinates at a time. In 3D both
			// rectangle methods produce the same order, taken from the extractor rather than from
			// the CW/CCW choice.
			J3D_Geometry tempRect = new J3D_Geometry(3003, 0, new int[] { 1,
					1003, 3 }, inArray);

			ElementExtractor tempExtractor = new ElementExtractor(tempRect, 0,
					1, 3, false);
			int[] tempArray = new int[1];
			tempArray[0] = 0;
			J3D_Geometry tempgen = tempExtractor.nextElement(tempArray); // rect

			for (int tempi = 0; tempi < tempgen.getOrdinatesArray().length / 3; tempi++) {
				sb.append(tempgen.getOrdinatesArray()[(3 * tempi)] + " "
						+ tempgen.getOrdinatesArray()[(3 * tempi + 1)] + " "
						+ tempgen.getOrdinatesArray()[(3 * tempi + 2)] + " "); // gml
																				// rectangle
			}
		}
	}

	/* do clockwise (CW) as inner polygon */
	protected void CWOutputRectangle(int dim, double[] ords, int offset,
			StringBuffer sb) throws Exception, IOException {
		double ll_x = 0D, ll_y = 0D, ur_x = 0D, ur_y = 0D, ul_x = 0D, ul_y = 0D;
		double lr_x = 0D, lr_y = 0D;
		if (dim == 2) {
			ll_x = ords[offset]; // lower left
			ll_y = ords[offset + 1];
			ur_x = ords[offset + 2]; // upper right
			ur_y = ords[offset + 3];
			ul_x = ll_x;
			ul_y = ur_y; // upper left
			lr_x = ur_x;
			lr_y = ll_y; // lower right
			// Writes ll, ul, ur, lr and repeats ll to close the ring. Corners 0,0 and 2,1 give
			// "0.0 0.0 0.0 1.0 2.0 1.0 2.0 0.0 0.0 0.0 ".
			sb.append(ll_x + " " + ll_y + " " + ul_x + " " + ul_y + " " + ur_x
					+ " " + ur_y + " " + lr_x + " " + lr_y + " " + ll_x + " "
					+ ll_y + " ");
		} else if (dim == 3) {
			ll_x = ords[offset]; // lower left
			ll_y = ords[offset + 1];
			double ll_z = ords[offset + 2];
			ur_x = ords[offset + 3]; // upper right
			ur_y = ords[offset + 4];
			double ur_z = ords[offset + 5];
			double[] inArray = { ll_x, ll_y, ll_z, ur_x, ur_y, ur_z }; // rect

			J3D_Geometry tempRect = new J3D_Geometry(3003, 0, new int[] { 1,
					1003, 3 }, inArray);

			ElementExtractor tempExtractor = new ElementExtractor(tempRect, 0,
					1, 3, false);
			int[] tempArray = new int[1];
			tempArray[0] = 0;
			J3D_Geometry tempgen = tempExtractor.nextElement(tempArray); // rect

			for (int tempi = 0; tempi < tempgen.getOrdinatesArray().length / 3; tempi++) {
				sb.append(tempgen.getOrdinatesArray()[(3 * tempi)] + " "
						+ tempgen.getOrdinatesArray()[(3 * tempi + 1)] + " "
						+ tempgen.getOrdinatesArray()[(3 * tempi + 2)] + " "); // gml
																				// rectangle
			}
		}
	}

	/* output coordinates for geometry elements */
	protected void outputCoordinates(int dim, int pointCount, double ords[],
			int index, StringBuffer sb) throws IOException {
		// add extra space for pretty print
		for (int i = 1; i <= pointCount; i++) {
			// index is a 0-based ordinate offset, so callers pass the 1-based elem info offset
			// minus 1: offset 7 with dim 2 starts at ords[6]. Every point, the last included, is
			// followed by a space.
			sb.append(ords[index + (i - 1) * dim] + " "
					+ ords[index + (i - 1) * dim + 1]);
			if (dim == 3) {
				sb.append(" " + ords[index + (i - 1) * dim + 2] );
			}
			sb.append (" ");
		}
	}

	/*************************************************************
	 * Currently, only NURBS Curves are supported: degree, weighted
	 * control points and knots with their multiplicity.
	 ************************************************************/

	/* output nurbs curve */
	protected void outputNURBSCurve(int dim, double nc[], int index,
			StringBuffer sb) throws IOException {
		String gmlPosListStart, gmlPosListEnd;
		int degree;
		int controlPoints;
		gmlPosListStart = "<gml:posList srsDimension=\"" + dim + "\">";
		gmlPosListEnd = "</gml:posList>";
		// output degree
		degree = ((Double) nc[index]).intValue();
		sb.append ("<gml:degree>");
		sb.append (degree);
		sb.append("</gml:degree>");
		// output controlpoint
		controlPoints = ((Double) nc[index + 1]).intValue();
		sb.append(gmlPosListStart);
		for (int j = 0; j< controlPoints; j++){
			sb.append("<gml:controlpoint>");
			sb.append("<gml:weightedpoint>");
			// Each control point takes dim+1 slots. The first dim slots are written as the point
			// and the slot after them as its weight, so with dim 2 point j uses index+2+3j and
			// index+3+3j and its weight is at index+4+3j.
			sb.append(nc[index+2+j*(dim+1)]+" "+nc[index+3+j*(dim+1)]);
			if (dim==3)
			sb.append(" "+nc[index+4+j*(dim+1)]);
                	sb.append("</gml:weightedpoint>");
                	sb.append("<gml:weight>");
                	sb.append(" "+nc[index+1+dim+1+j*(dim+1)]);
                	sb.append("</gml:weight>");
                	sb.append("</gml:controlpoint>");
       		}
        	sb.append(gmlPosListEnd);

		// output knot
		int KnotPoints;
		// Ordinate layout of a NURBS curve as read here: nc[index] is the degree, nc[index+1] the
		// control point count, then dim+1 values per control point, then the knot count, then the
		// knots. With dim 2 and 3 control points the knot count sits at index+11 and the first
		// knot at index+12.
		KnotPoints = ((Double) nc[index + 2 + controlPoints * (dim + 1)])
				.intValue();
		sb.append ("<gml:knot>");
		int i = 1;
		for (int j = (index + 3 + controlPoints * (dim + 1)); j < (index + 3 + controlPoints
				* (dim + 1)) + KnotPoints; j++) {
			if (i == 1) {
				sb.append ("<gml:value>");
				sb.append (nc[j]);
				sb.append ("</gml:value>");
			}
			// Knots are written run-length encoded, each distinct value once followed by how many
			// consecutive knots repeat it. Knots 0 0 0 1 1 1 give value 0 with multiplicity 3 and
			// value 1 with multiplicity 3. The last knot is never compared with the slot after it,
			// so the final run always closes there.
			if (j != index + 2 + controlPoints * (dim + 1) + KnotPoints
					&& nc[j] == nc[j + 1])
				i++;
			else {
				sb.append ("<gml:multiplicity>");
				sb.append (i);
				sb.append ("</gml:multiplicity>");
				i = 1;
			}
		}
		sb.append ("</gml:knot>");
	}

	/**
	 * Check if a JGeometry has Arcs as elements.
	 * Used for checking geometry object during decomposition.
	 * @param geom   JGeometry object to be examined.
	 * @param dim    Specify dimension of JGeometry object.
	 * @return       true if the geometry has arc segments, circles or compound
	 *               elements; always false for 3D geometries.
	 */
	protected boolean geometryHasArcs(JGeometry geom, int dim) {
		boolean arc = false;
		int i = 0;
		int[] eInfo = geom.getElemInfo();

		if (dim == 3)
			return arc;
		if ((geom.getElemInfo() == null) || (geom.getOrdinatesArray() == null))
			return false;

		int elemInfoLen = geom.getElemInfo().length / 3;
		for (; i < elemInfoLen && !arc; i++) {
			// An element counts as curved when it uses interpretation 2 with an etype whose last
			// digit is above 1, or interpretation 4 with an etype ending in 3, or any etype whose
			// last digit is above 3. 3D geometries always return false, so they never reach the
			// rejection in toGML.
			if ((eInfo[3 * i + 2] == 2) && (eInfo[3 * i + 1] % 10 > 1)) {
				arc = true;
			} else if ((eInfo[3 * i + 1] % 10 == 3) && (eInfo[3 * i + 2] == 4)) {
				arc = true;
			} else if ((eInfo[3 * i + 1] % 10 > 3)) {
				arc = true;
			}
		}
		return arc;
	}

	/**
	 * Check if a Geometry has an element with etype zero.
	 * Used for checking geometric object for outputToGML.
	 * @param geom   JGeometry object to be examined.
	 * @return       Boolean if there is an element which etype is zero.
	 */

	protected boolean geometryHasEtypeZero(JGeometry geom) {
		boolean etypeZero = false;
		int i = 0;
		int[] eInfo = geom.getElemInfo();

		if ((geom.getElemInfo() == null) || (geom.getOrdinatesArray() == null))
			return false;

		int elemInfoLen = geom.getElemInfo().length / 3;
		for (; i < elemInfoLen && !etypeZero; i++) {
			// Any element whose etype ends in 0 is enough; toGML rejects the whole geometry for
			// it.
			if ((eInfo[3 * i + 1] % 10 == 0)) {
				etypeZero = true;
			}
		}
		return etypeZero;
	}

	/**
	 * Generate GML 3.1.1 from JGeometry object.
	 *
	 * @param indent   nesting level; 0 writes the root element with its srsName.
	 * @param geom     JGeometry object to be transformed into GML string.
	 * @param sb       Buffer string where GML will output.
	 * @throws SQLException  Generates exception for connection errors.
	 */
	protected void toGML(int indent, JGeometry geom, StringBuffer sb)
			throws java.sql.SQLException, IOException, DataException, Exception {

		toGML(indent, geom, sb, null);

	}

	/**
	 * Generate GML 3.1.1 from JGeometry object optionally specifying srsName
	 * format.
	 * Collections, multi geometries, composites and solids are decomposed
	 * into their elements.
	 *
	 * @param indent      nesting level; 0 writes the root element with its srsName.
	 * @param geom        JGeometry object to be transformed into GML string.
	 * @param sb          Buffer string where GML will output.
	 * @param srsNameOpt  Option to specify between 3 different ways of indicating the gml:srsName
	 *                    valid values of this parameter:
	 *                    null or false: return "SDO:<srid>" or "EPSG:<srid>" when SRID is not null, "SDO:" when SRID is null.
	 *                    true: return "urn:ogc:def:crs:EPSG::<srid>";
	 *                    user-defined text: return "<text><srid>".
	 * @throws SQLException  Generates exception for connection errors.
	 */
	protected void toGML(int indent, JGeometry geom, StringBuffer sb,
			String srsNameOpt) throws java.sql.SQLException, IOException,
			DataException, Exception {
		int gtype, srid, dim;
		String gmlType = "Unknown";
		int lcount, ecount = 0;
		int havezero = 0;
		int points = 0;

		if (geom == null)
			throw new DataException("NULL Geometry");
		// GML tags
		String posListStart = "<gml:posList srsDimension=\"" + geom.getDimensions() + "\">";
		String posListEnd = "</gml:posList>";
		String posStart = "<gml:pos srsDimension=\"" + geom.getDimensions() + "\">";
		String posEnd = "</gml:pos>";
		String geometryMemberStart = "<gml:geometryMember>";
		String geometryMemberEnd = "</gml:geometryMember>";
		String pointMemberStart = "<gml:pointMember>";
		String pointMemberEnd = "</gml:pointMember>";
		String curveMemberStart = "<gml:curveMember>";
		String curveMemberEnd = "</gml:curveMember>";
		String surfaceMemberStart = "<gml:surfaceMember>";
		String surfaceMemberEnd = "</gml:surfaceMember>";
		String exteriorStart = "<gml:exterior>";
		String exteriorEnd = "</gml:exterior>";
		String interiorStart = "<gml:interior>";
		String interiorEnd = "</gml:interior>";
		String linearRingStart = "<gml:LinearRing>";
		String linearRingEnd = "</gml:LinearRing>";

		gtype = geom.getType();
		srid = geom.getSRID();
		dim = geom.getDimensions();
		int eleminfo[] = geom.getElemInfo();

		if (eleminfo != null)
			ecount = eleminfo.length / 3;
		double[] ordsArray = geom.getOrdinatesArray();
		if (ordsArray != null)// ords array has value
			points = ordsArray.length / dim;
		// infer the dimension from the ordinate count
		if (dim == 0) {
			if (ordsArray.length % 2 == 0) {
				dim = 2;
			} else {
				dim = 3;
			}
		}

		// Arc, circle and compound elements are accepted only in 2D, and only for collections (4),
		// multicurves (6), multisurfaces (7), polygons whose first etype modulo 1000 is 3 or 5,
		// and lines whose first etype modulo 1000 is 2 or 4. Everything else is rejected with
		// "54554" before any output is written.
		if (geometryHasArcs(geom, dim))// arcs are only supported for these 2D types
			if ((gtype != 4 || dim != 2) && (gtype != 7 || dim != 2)
					&& (gtype != 6 || dim != 2)
					&& (gtype != 3 || geom.getElemInfo()[1] % 1000 != 3 || dim != 2) // arc
																						// polygon
					&& (gtype != 3 || geom.getElemInfo()[1] % 1000 != 5 || dim != 2) // compound
																						// polygon
					&& (gtype != 2 || geom.getElemInfo()[1] % 1000 != 2 || dim != 2)
					&& (gtype != 2 || geom.getElemInfo()[1] % 1000 != 4 || dim != 2)) {
				throw new DataException("54554");
			}
		if (geometryHasEtypeZero(geom)) {
			throw new DataException("Etype zero not supported in GML3.1.1");
		}
		if (geom.isLRSGeometry()) {
			throw new DataException("LRS not supported in GML3.1.1");
		}
		switch (gtype) {
		case 1: // point
			gmlType = "Point";

			// A point whose first element has interpretation above 1 holds that many points in one
			// element. It is switched to gtype 5 here, so the MultiPoint branch writes it and the
			// header uses "MultiPoint".
			if (eleminfo != null) {
				if (eleminfo[2] > 1) {
					gmlType = "MultiPoint";
					gtype = 5;
				}
			}
			break;
		case 2: // line
			if (eleminfo[1] % 1000 == 4) {
				gmlType = "CompositeCurve";
			} else {
				gmlType = "Curve";
			}
			break;
		case 3: // Polygon or CompositeSurface
			gmlType = "Polygon";

			if (eleminfo[1] % 1000 == 6) {
				gmlType = "CompositeSurface";
			}
			break;
		case 4: // Collection or MultiGeometry
			gmlType = "MultiGeometry";
			break;
		case 5: // MultiPoint
			gmlType = "MultiPoint";
			break;
		case 6: // MultiLine or MultiCurve
			gmlType = "MultiCurve";
			break;
		case 7: // MultiPolygon or MultiSurface
			gmlType = "MultiSurface";
			break;
		case 8: // Solid or CompositeSolid
			gmlType = "Solid";

			if (eleminfo[1] % 1000 == 8) {
				gmlType = "CompositeSolid";
			}
			break;
		case 9:
			gmlType = "MultiSolid";
			break; // MultiSolid...
		}

		// Only the root call writes the opening tag, carrying srsName and xmlns:gml. At indent 0
		// the branches below emit only the closing tag, and nested calls write a bare opening tag
		// themselves. srsNameOpt null or "false" (any case) selects the SDO/EPSG form and "true"
		// the OGC URN form. Any other text is used as a prefix to the SRID, so "CRS:" with SRID
		// 1234 gives srsName="CRS:1234".
		if (indent == 0) { // root element carries the srsName header
			// if header is needed
			if (srsNameOpt != null
					&& (srsNameOpt == null || !srsNameOpt
							.equalsIgnoreCase("FALSE"))) {
				// if header has namespace
				if (srsNameOpt != null && srsNameOpt.equalsIgnoreCase("TRUE")) {
					// SRID 0 gives the URN with EPSG code 0 rather than omitting the attribute.
					if (srid == 0) {
						sb
								.append("<gml:"
										+ gmlType
										+ " srsName=\"urn:ogc:def:crs:EPSG::0\" xmlns:gml=\"http://www.opengis.net/gml\">");
					} else {
						if (_srsNameSpace == null) {
							sb
									.append("<gml:"
											+ gmlType
											+ " srsName=\"urn:ogc:def:crs:EPSG::"+srid
											+ "\" xmlns:gml=\"http://www.opengis.net/gml\">");
						} else {

							if (_conn == null)
								throw new DataException(
										"GML Converter needs a valid connection and SrsNameSpace");
								// The srsname is looked up by name space and SRID. No matching row
								// raises a DataException instead of falling back to the EPSG URN.
								String sqlStmt = " select srsname   from MDSYS.SrsNameSpace_Table  where  SrsNameSpace = ? and sdo_srid = ? ";

								PreparedStatement pstmt = null;
								ResultSet rs = null;
								pstmt = _conn.prepareStatement(sqlStmt);
								pstmt
										.setString(1, 
												_srsNameSpace);
								pstmt.setInt(2, srid);
								rs = pstmt.executeQuery();
			
							try {
							if (!rs.next())
								throw new DataException(
										"GML has unregistered SrsNameSpace/SrsName");
							else {

								String srsName = rs.getString("srsname");
								sb.append("<gml:"
										+ gmlType
										+ " srsName=\"urn:ogc:def:crs:"+_srsAlias+":"+srsName+"::"+srid+"\""
										+ " xmlns:gml=\"http://www.opengis.net/gml"
										+ "\""+" xmlns:"+_srsAlias+"=\""+
										_srsNameSpace + "\""
										+ " >");
							}
							} finally {
								rs.close();
								pstmt.close();
							}
						}
					}
				} else {
					// user defined alias must be used
					sb.append("<gml:" + gmlType + " srsName=\"" + srsNameOpt
							+ srid + "\"" + " xmlns:gml=\"http://www.opengis.net/gml\">");
				}
			} else {
				if (srid == 0) {
					sb
							.append("<gml:"
									+ gmlType
									+ " srsName=\"SDO:\" xmlns:gml=\"http://www.opengis.net/gml\">");
				} else {
					if (_srsNameSpace == null){
						logger.finest("_srsNameSpace in GML3.toGML: "+_srsNameSpace);
						String srs_name = null;
						// With no connection the SRID is always written as SDO:<srid>. With a
						// connection, SRIDs that isLegacy accepts (including ones missing from the
						// coordinate system table) keep SDO:, and all others become EPSG:.
						if( _conn == null ){ srs_name = srid == 0 ? "SDO:0" : "SDO:"+srid; }
						else if (isLegacy(srid, _conn)){ srs_name = srid == 0 ? "SDO:0" : "SDO:"+srid; }
						else{ srs_name = "EPSG:"+srid; }
							sb .append("<gml:" + gmlType +
							" srsName=\""+ srs_name +"\"" +
							" xmlns:gml=\"http://www.opengis.net/gml\">");
					}
					else {

						if (_conn == null)
							throw new DataException(
									"GML Converter needs a valid connection and SrsNameSpace");

								String sqlStmt = " select srsname   from MDSYS.SrsNameSpace_Table  where  SrsNameSpace = ? and sdo_srid = ? ";
								PreparedStatement pstmt = null;
								ResultSet rs = null;
								pstmt = _conn.prepareStatement(sqlStmt);
								pstmt
										.setString(1, 
											_srsNameSpace);
								pstmt.setInt(2, srid);
								rs = pstmt.executeQuery();
							

						try {
						if (!rs.next())
							throw new DataException(
									"GML has unregistered SrsNameSpace/SrsName");
						else {

							String srsName = rs.getString("srsname");
							sb.append("<gml:"
									+ gmlType
									+ " srsName='"+_srsAlias+":"+srsName+"'"
									+ " xmlns:gml=\"http://www.opengis.net/gml"
									+ "\""+" xmlns:"+_srsAlias+"=\""+
									_srsNameSpace + "\""
									+ " >");
						}
						} finally {
							rs.close();
							pstmt.close();
						}
					}
				}
			}
		}

		// Output POINT
		if (gtype == 1 && ordsArray == null) { // Optimized (diminfo == null)
			if (indent != 0) {
				sb.append("<gml:Point>");
			}
			double pt[] = geom.getPoint();
			if (pt != null) {
				dim = pt.length;
				sb.append(posStart);

				outputCoordinates(dim, 1, pt, 0, sb);
				sb.append(posEnd + "</gml:" + gmlType + ">");
			}
		}

		// The if/else chain starts here. The optimized-point test above differs from this one only
		// in ordsArray being null, so at most one of the two writes a point.
		if (gtype == 1 && ordsArray != null) {
			if (indent != 0) {
				sb.append("<gml:Point>");
			}
			sb.append(posStart);
			outputCoordinates(dim, 1, ordsArray, 0, sb);

			sb.append(posEnd + "</gml:" + gmlType + ">");
		}

		// Output LINESTRING
		else if (gtype == 2 && eleminfo[1] % 1000 == 2 && ecount == 1
				&& ordsArray != null) {
			if (indent != 0) {
				sb.append("<gml:Curve>");
			}
			sb.append("<gml:segments>");
			if (eleminfo[2] == 1) {
				sb.append("<gml:LineStringSegment>");
			} else if (eleminfo[2] == 2) {// ARC
				sb.append("<gml:Arc>");
			} else {// NURBS
				sb.append("<gml:BSpline>");
			}
			if (eleminfo[2] != 3) {
				sb.append(posListStart);
				outputCoordinates(dim, points, ordsArray, 0, sb);
				sb.append(posListEnd);
			} else {
				outputNURBSCurve(dim, ordsArray, 0, sb);
			}
			if (eleminfo[2] == 1) {
				sb.append("</gml:LineStringSegment>");
			} else if (eleminfo[2] == 2) {// ARC
				sb.append("</gml:Arc>");
			} else {// NURBS
				sb.append("</gml:BSpline>");
			}
			sb.append("</gml:segments>");

			sb.append("</gml:" + gmlType + ">");

		}
		// Output Curves
		else if (gtype == 2 && eleminfo[1] % 1000 == 4 && ecount > 1) {
			int i = 0;
			int j = 1;
			int lcount2 = eleminfo[2];
			/**************** check for NURBS compound curve ************************/
			for (int nc = 1; nc <= lcount2; ++nc)
				if (eleminfo[(3 * nc + 2)] == 3) /* NURBS */
				{
					throw new GeometryExceptionWithContext(
							null,
							"Compound curves not supported with Non-uniform Rational B-spline Curves",
							null);
				}
			/******************** end of NURBS compound curve check *****************/
			// do a loop of element type for general Compound Curve;
			// the first subelement follows the compound header
			int k = 1;
			int l = k + 1;
			if (indent != 0) {
				sb.append("<gml:CompositeCurve>");
			}
			while (j <= lcount2) {
				/* reset start of this tablet element */
				int curr_ord_pos = 0;
				sb.append("<gml:curveMember><gml:Curve><gml:segments>");

				// number of points of this segment
				if (j == lcount2)// if last compound element
					curr_ord_pos = (ordsArray.length - eleminfo[k * 3] + 1) / dim;
				else
					curr_ord_pos = (eleminfo[(k * 3 + 3)] - eleminfo[(k * 3)]) / dim
							+ 1;

				// add segment
				if (eleminfo[(k * 3 + 2)] == 1) {// straight line segment
					sb
							.append("<gml:LineStringSegment><gml:posList srsDimension=\"" + geom.getDimensions() + "\">");
					outputCoordinates(dim, curr_ord_pos, ordsArray,
							eleminfo[k * 3] - 1, sb);
					sb.append("</gml:posList></gml:LineStringSegment>");
				} else if (eleminfo[(k * 3 + 2)] == 2) {// Arc segment with 3
														// points
					sb.append("<gml:Arc><gml:posList srsDimension=\""
							+ geom.getDimensions() + "\">");
					outputCoordinates(dim, curr_ord_pos, ordsArray,
							((eleminfo[((k) * 3)]) - 1), sb);
					sb.append("</gml:posList></gml:Arc>");
				}
				sb.append("</gml:segments></gml:Curve></gml:curveMember>");
				j++;
				k = l;
				l = k + 1;
			}
			sb.append("</gml:CompositeCurve>");
		}
		// Output Polygon
		else if (gtype == 3 && eleminfo[1] % 1000 == 3) {
			if (indent != 0) {
				sb.append("<gml:Polygon>");
			}
			sb.append(exteriorStart);
			int curr_ord_pos = 0;
			if (3 >= eleminfo.length)
				curr_ord_pos = (ordsArray.length - eleminfo[0] + 1) / dim;
			else
				curr_ord_pos = (eleminfo[3] - eleminfo[0]) / dim;
			int offset = 0;
			// The exterior interpretation must be 1 (vertex list), 3 (rectangle) or 4 (circle);
			// any other raises "54539".
			if (eleminfo[2] != 1 && eleminfo[2] != 3) {
				if (eleminfo[2] != 4)
					throw new DataException("54539");
				// circle
				sb.append("<gml:Circle><gml:posList srsDimension=\""
						+ geom.getDimensions() + "\">");
				outputCoordinates(dim, curr_ord_pos, ordsArray, offset, sb);
				sb.append("</gml:posList></gml:Circle>");
			} else {
				sb.append(linearRingStart + posListStart);
				if (eleminfo[2] == 3) // rectangle
					CCWOutputRectangle(dim, ordsArray, offset, sb);
				else
					outputCoordinates(dim, curr_ord_pos, ordsArray, offset, sb);
				sb.append(posListEnd + linearRingEnd);
			}
			sb.append(exteriorEnd);

			// interior rings
			for (int k = 2; k <= ecount; k++) {
				sb.append(interiorStart);
				int ringPoints;
				if (k == ecount)
					ringPoints = (ordsArray.length - eleminfo[3 * (k - 1)] + 1) / dim;
				else
					ringPoints = (eleminfo[3 * k] - eleminfo[3 * (k - 1)]) / dim;
				int ringOffset = eleminfo[3 * (k - 1)] - 1;
				// An interior with etype 2003 and interpretation 1, 3 or 4 is written directly.
				// Anything else must be a 2005 compound ring, or "54539" is raised.
				if (eleminfo[3 * (k - 1) + 1] == 2003
						&& (eleminfo[3 * (k - 1) + 2] == 1 || eleminfo[3 * (k - 1) + 2] == 3)) {
					sb.append(linearRingStart + posListStart);
					if (eleminfo[3 * (k - 1) + 2] == 3) // rectangle
						CWOutputRectangle(dim, ordsArray, ringOffset, sb);
					else
						outputCoordinates(dim, ringPoints, ordsArray, ringOffset, sb);
					sb.append(posListEnd + linearRingEnd);
				} else if (eleminfo[3 * (k - 1) + 1] == 2003 && eleminfo[3 * (k - 1) + 2] == 4) {
					// circle hole
					sb.append("<gml:Circle><gml:posList srsDimension=\""
							+ geom.getDimensions() + "\">");
					outputCoordinates(dim, ringPoints, ordsArray, ringOffset, sb);
					sb.append("</gml:posList></gml:Circle>");
				} else {
					if (eleminfo[3 * (k - 1) + 1] != 2005)
						throw new DataException("54539");
					sb.append("<gml:Ring>");
					int j = 1;// Counter for compound elements
					int lcount2 = eleminfo[3 * (k - 1) + 2];
					// Moves k past the 2005 header, so that 3*(k-1) addresses the first subelement
					// triple of this compound ring.
					k++;
					while (j <= lcount2) {
						sb.append("<gml:curveMember><gml:Curve><gml:segments>");
						int segPoints;
						// Inside a compound ring each subelement shares its end point with the
						// next one, hence the +1. The +1 is dropped when the next triple starts a
						// new ring (etype 2003 or 2005), and with no next triple the segment runs
						// to the end of the ordinates.
						if (3 * (k - 1) + 3 >= eleminfo.length)
							segPoints = (ordsArray.length - eleminfo[3 * (k - 1)] + 1) / dim;
						else if (eleminfo[3 * (k - 1) + 4] != 2003
								&& eleminfo[3 * (k - 1) + 4] != 2005)
							segPoints = 1 + (eleminfo[3 * (k - 1) + 3] - eleminfo[3 * (k - 1)]) / dim;
						else
							segPoints = (eleminfo[3 * (k - 1) + 3] - eleminfo[3 * (k - 1)]) / dim;

						if (eleminfo[3 * (k - 1) + 2] == 1) {// straight line segment
							sb.append("<gml:LineStringSegment><gml:posList srsDimension=\""
									+ geom.getDimensions() + "\">");
							outputCoordinates(dim, segPoints, ordsArray,
									eleminfo[3 * (k - 1)] - 1, sb);
							sb.append("</gml:posList></gml:LineStringSegment>");
						} else if (eleminfo[3 * (k - 1) + 2] == 2) {// Arc segment
							sb.append("<gml:Arc><gml:posList srsDimension=\""
									+ geom.getDimensions() + "\">");
							outputCoordinates(dim, segPoints, ordsArray,
									eleminfo[3 * (k - 1)] - 1, sb);
							sb.append("</gml:posList></gml:Arc>");
						}
						sb.append("</gml:segments></gml:Curve></gml:curveMember>");
						j++;
						k++;
					}
					k--; // the for loop advances k to the next ring
					sb.append("</gml:Ring>");
				}
				sb.append(interiorEnd);
			}
			sb.append("</gml:" + gmlType + ">");
		}
		else { // Output Non polygon stuff
			// Compound polygon. Triple 0 is the exterior header, and its third value is the number
			// of subelements that follow it. i walks the triples from there, and every triple left
			// after the exterior must be a 2005 or 2003 ring.
			if (gtype == 3 && eleminfo[1] % 1000 == 5) { // Output
															// CompoundPolygon
				if (indent != 0) {
					sb.append("<gml:Polygon>");
				}

				int i = 0;
				int j = 1;// Counter for compound elements
				int lcount2 = eleminfo[2];
				// Print exterior ring
				sb.append("<gml:exterior><gml:Ring>");
				i++;

				// do a loop of element type for general Compound Curve
				while (j <= lcount2) {
					/* reset start of this tablet element */
					int curr_ord_pos = 0;
					sb.append("<gml:curveMember><gml:Curve><gml:segments>");
					// number of points of this segment
					if ((3 * i + 3) >= eleminfo.length) {
						// Same counting as for compound curves: the +1 is added only when the next
						// triple is another subelement of this ring, not when it starts a 2003 or
						// 2005 ring.
						curr_ord_pos = (ordsArray.length - eleminfo[(3 * i)] + 1) / dim;
					} else if (eleminfo[(3 * i + 4)] == 2003
							|| eleminfo[(3 * i + 4)] == 2005)
						curr_ord_pos = (eleminfo[(3 * i + 3)] - eleminfo[(3 * i)]) / dim;
					else
						curr_ord_pos = (eleminfo[(3 * i + 3)] - eleminfo[(3 * i)]) / dim + 1;

					if (eleminfo[(3 * i + 2)] == 1) {// straight line segment
						sb
								.append("<gml:LineStringSegment><gml:posList srsDimension=\""
										+ geom.getDimensions() + "\">");
						outputCoordinates(dim, curr_ord_pos, ordsArray,
								eleminfo[3 * i] - 1, sb);
						sb.append("</gml:posList></gml:LineStringSegment>");
					} else if (eleminfo[(3 * i + 2)] == 2) { // Arc segment
																// with 3 points
						sb.append("<gml:Arc><gml:posList srsDimension=\""
								+ geom.getDimensions() + "\">");
						outputCoordinates(dim, curr_ord_pos, ordsArray,
								(eleminfo[3 * i]) - 1, sb);
						sb.append("</gml:posList></gml:Arc>");
					}
					// add segment
					sb.append("</gml:segments></gml:Curve></gml:curveMember>");
					j++;
					i++;// 3 words for next tablet
				}
				sb.append("</gml:Ring></gml:exterior>");

				// Loop until end of entire thing
				while ((3 * i) < eleminfo.length) {
					sb.append("<gml:interior>");// interior segment
					if (eleminfo[3 * i + 1] == 2005) {
						sb.append("<gml:Ring>");

						j = 1;// Counter for compound elements
						lcount2 = eleminfo[(3 * i + 2)];
						i++;

						// do a loop of element type for general Compound Curve
						while (j <= lcount2) {
							/* reset start of this tablet element */
							int curr_ord_pos = 0;
							sb
									.append("<gml:curveMember><gml:Curve><gml:segments>");
							// number of points of this segment
							if ((3 * i + 3) >= eleminfo.length) {
								curr_ord_pos = (ordsArray.length
										- eleminfo[(3 * i)] + 1) / dim;
							} else if (eleminfo[(3 * i + 4)] == 2003
									|| eleminfo[(3 * i + 4)] == 2005)
								curr_ord_pos = (eleminfo[(3 * i + 3)] - eleminfo[(3 * i)]) / dim;
							else
								curr_ord_pos = (eleminfo[(3 * i + 3)] - eleminfo[(3 * i)]) / dim + 1;

							if (eleminfo[(3 * i + 2)] == 1) {// straight line
																// segment
								sb
										.append("<gml:LineStringSegment><gml:posList srsDimension=\""
												+ geom.getDimensions() + "\">");
								outputCoordinates(dim, curr_ord_pos, ordsArray,
										eleminfo[3 * i] - 1, sb);
								sb
										.append("</gml:posList></gml:LineStringSegment>");
							} else if (eleminfo[(3 * i + 2)] == 2) { // Arc
																		// segment
																		// with
																		// 3
																		// points
								sb.append("<gml:Arc><gml:posList srsDimension=\""
										+ geom.getDimensions() + "\">");
								outputCoordinates(dim, curr_ord_pos, ordsArray,
										(eleminfo[3 * i]) - 1, sb);
								sb.append("</gml:posList></gml:Arc>");
							}
							// add segment
							sb
									.append("</gml:segments></gml:Curve></gml:curveMember>");
							j++;
							i++;// 3 words for next tablet
						}
						sb.append("</gml:Ring>");
					} else if (eleminfo[3 * i + 1] == 2003) {
						if (eleminfo[(3 * i + 2)] == 1) {// polygon
							sb
									.append("<gml:LinearRing><gml:posList srsDimension=\""
											+ geom.getDimensions() + "\">");
							int curr_ord_pos = 0;

							if ((3 * i + 3) >= eleminfo.length) {
								curr_ord_pos = (ordsArray.length
										- eleminfo[(3 * i)] + 1) / dim;
							} else {
								curr_ord_pos = (eleminfo[(3 * i + 3)] - eleminfo[(3 * i)]) / dim;
							}

							outputCoordinates(dim, curr_ord_pos, ordsArray,
									eleminfo[3 * i] - 1, sb);
							sb
									.append("</gml:posList></gml:LinearRing>");
						} else if (eleminfo[(3 * i + 2)] == 3) {// rectangle
							sb
									.append("<gml:LinearRing><gml:posList srsDimension=\""
											+ geom.getDimensions() + "\">");
							CWOutputRectangle(dim, ordsArray,
									eleminfo[3 * i] - 1, sb);
							sb
									.append("</gml:posList></gml:LinearRing>");
						} else if (eleminfo[(3 * i + 2)] == 4) // circle hole
						{
							sb
									.append("<gml:Circle><gml:posList srsDimension=\""
											+ geom.getDimensions() + "\">");
							int curr_ord_pos = 0;

							// get inner hole circle
							if ((3 * i + 3) >= eleminfo.length) {
								curr_ord_pos = (ordsArray.length
										- eleminfo[(3 * i)] + 1) / dim;
							} else {
								curr_ord_pos = (eleminfo[(3 * i + 3)] - eleminfo[(3 * i)]) / dim;
							}
							outputCoordinates(dim, curr_ord_pos, ordsArray,
									eleminfo[3 * i] - 1, sb);
							sb.append("</gml:posList></gml:Circle>");
						} else {
							throw new DataException("54539");
						}
						i++; // go to next tablet
					} else {
						throw new DataException("54539");
					}
					sb.append("</gml:interior>");// end interior
				}
				sb.append("</gml:Polygon>");
			} else if (gtype == 3 && eleminfo[1] % 1000 == 6) { // Output
																// CompositeSurface
				J3D_Geometry[] extractGeoms = new J3D_Geometry[1];
				int[] startNum1 = new int[1];
				
				/* initialize input array of geometry type */
				int[] infoElem = new int[geom.getElemInfo().length];
				double[] ordElem = new double[geom.getOrdinatesArray().length];

				for (int ii = 0; ii < geom.getOrdinatesArray().length; ii++)
					ordElem[ii] = (double) geom.getOrdinatesArray()[ii];
				for (int ii = 0; ii < geom.getElemInfo().length; ii++)
					infoElem[ii] = (int) geom.getElemInfo()[ii];
				J3D_Geometry geompolygon = new J3D_Geometry(3/* gtype */, 0,
						infoElem, ordElem);
				
				if (indent != 0) {
					sb.append("<gml:CompositeSurface>");
				}
				ArrayList simplePolygons = new ArrayList();
				
				ElementExtractor elementExtractor = new ElementExtractor(
							geompolygon);

				startNum1[0] = 0;
				while ((extractGeoms[0] = elementExtractor.nextElement(startNum1)) != null)
					simplePolygons.add(extractGeoms[0]);
	
				for (int ii = 0; ii < simplePolygons.size(); ii++) {

					sb.append("<gml:surfaceMember>");
					
					J3D_Geometry simplePolygon = (J3D_Geometry) simplePolygons.get(ii);
						
					/* initialize input array of geometry type */
					int[] infoElem2 = new int[simplePolygon.getElemInfo().length];
					double[] ordElem2 = new double[simplePolygon.getOrdinatesArray().length];
								
					for (int jj = 0; jj < simplePolygon.getOrdinatesArray().length; jj++)
						ordElem2[jj] = (double) simplePolygon.getOrdinatesArray()[jj];

					for (int jj = 0; jj < simplePolygon.getElemInfo().length; jj++)
						infoElem2[jj] = (int) simplePolygon.getElemInfo()[jj];
								
					JGeometry clippedPolygon = new JGeometry(3003 /* gtype */, 0,
									infoElem2, ordElem2);//Always  set geometry type as polygon for GML tag
					// Any non-zero indent marks a nested call, so members omit the srsName header
					// and write their own opening tag.
					indent++;
					toGML(indent, clippedPolygon, sb, srsNameOpt);
					sb.append("</gml:surfaceMember>");
				}
				
				sb.append("</gml:CompositeSurface>");
			} else if (gtype == 4) { // Output Collection
				if (dim == 2) {

					int i;
					int j;

					// get the number of geometries that comprise the compound
					// geometry
					try {
						/* get number of elements */
						CallableStatement cs_getnumelem = _conn
								.prepareCall("{ ? = call mdsys.sdo_util.getnumelem(?)}");
						cs_getnumelem.registerOutParameter(1, OracleTypes.INTEGER);
						cs_getnumelem.setObject(2, JGeometry.store(geom, _conn));
						cs_getnumelem.execute();
						lcount = cs_getnumelem.getInt(1);
						cs_getnumelem.close();
					} catch (SQLException e) {
						throw e;
					}

					JGeometry extractGeoms = null;
					ArrayList geotables = new ArrayList();
					for (j = 1; j <= lcount; j++) {
						try {
							/* get single element */
							CallableStatement cs_extract = _conn
									.prepareCall("{ ? = call mdsys.sdo_util.extract(?,?)}");
							cs_extract.registerOutParameter(1,
									OracleTypes.STRUCT,
									"MDSYS.SDO_GEOMETRY");
							cs_extract.setObject(2, JGeometry.store(geom, _conn));
							cs_extract.setInt(3, j);
							cs_extract.execute();
							geotables.add(JGeometry.load(JDBCUtil
									.getOracleSTRUCT(cs_extract.getObject(1))));
							cs_extract.close();
						} catch (SQLException e) {
							throw e;
						}
					}

					// Loop over and output each geometry
					for (i = 0; i < geotables.size(); i++) {
						sb.append("<gml:geometryMember>");
						// Recursive call to print a single geometry
						toGML(0, (JGeometry) geotables.get(i), sb, srsNameOpt);
						sb.append("</gml:geometryMember>");
					}
					sb.append("</gml:" + gmlType + ">");
				} else {
					// 3D collections are split locally by ElementExtractor, with no database round
					// trip.
					int[] startNum1 = new int[1];// required to retrieve
													// element type
					J3D_Geometry[] extractGeoms = new J3D_Geometry[1];

					/* initialize input array of geometry type */
					int[] infoElem = new int[geom.getElemInfo().length];
					double[] ordElem = new double[geom.getOrdinatesArray().length];

					for (int ii = 0; ii < geom.getOrdinatesArray().length; ii++)
						ordElem[ii] = (double) geom.getOrdinatesArray()[ii];
					for (int ii = 0; ii < geom.getElemInfo().length; ii++)
						infoElem[ii] = (int) geom.getElemInfo()[ii];
					J3D_Geometry geomcollection = new J3D_Geometry(4/* gtype */,
							0, infoElem, ordElem);
			
					ArrayList simpleGeometries = new ArrayList();
					
					ElementExtractor elementExtractor = new ElementExtractor(
							geomcollection);
					
					// Extract a single ordinate array node from the compound
					// geometry
					startNum1[0] = 0;
					while ((extractGeoms[0] = elementExtractor
							.nextElement(startNum1)) != null)
					{
						// The extractor sets startNum1[0] to 2 for elements that the Solid branch
						// treats as inner parts; those are left out here.
						if (startNum1[0] != 2)
							simpleGeometries.add(extractGeoms[0]);
					}
					
					for (int ii = 0; ii < simpleGeometries.size(); ii++)
					{
						
						sb.append ("<gml:geometryMember>");
					
						J3D_Geometry simpleGeometry = (J3D_Geometry) simpleGeometries.get(ii);
					
						/* initialize input array of geometry type */
						int[] infoElem2 = new int[simpleGeometry.getElemInfo().length];
						double[] ordElem2 = new double[simpleGeometry.getOrdinatesArray().length];
				
						for (int jj = 0; jj < simpleGeometry.getOrdinatesArray().length; jj++)
							ordElem2[jj] = (double) simpleGeometry.getOrdinatesArray()[jj];

						for (int jj = 0; jj < simpleGeometry.getElemInfo().length; jj++)
							infoElem2[jj] = (int) simpleGeometry.getElemInfo()[jj];
				
						// 3000 + type builds a three-dimensional gtype, so a member of type 2
						// becomes 3002. Members always get SRID 0.
						JGeometry clippedGeometry = new JGeometry(3000 + simpleGeometry.getType() /* gtype */, 0,
										infoElem2, ordElem2);
						toGML(0, clippedGeometry, sb, srsNameOpt);
						sb.append ("</gml:geometryMember>");
					}
					sb.append ("</gml:MultiGeometry>");
				}
			} else if (gtype == 5) { // Output MultiPoint
				// One element with interpretation n above 1 holds n points, and several elements
				// hold one point each. Otherwise points keeps the ordinate count divided by dim.
				if (ecount == 1 && eleminfo[2] > 1) {
					points = eleminfo[2];
				} else if (ecount > 1) {
					points = ecount;
				}
				for (int i = 1; i <= points; i++) {
					int offset = (dim * (i - 1));
					if (eleminfo.length < offset + 2 || eleminfo[offset + 2] != 0) { // Optimized
						// single
						// point
						sb.append(pointMemberStart + "<gml:Point>" + posStart);
						outputCoordinates(dim, 1, ordsArray, offset, sb);
						sb.append(posEnd + "</gml:Point>" + pointMemberEnd);
					}
				}
				sb.append("</gml:" + gmlType + ">");
			} else if (gtype == 6) { // Output MultiCurve
				if (dim == 2) {
					int i, j;
					JGeometry extractGeoms = null;

					try {
						// get number of elements
						CallableStatement cs_getnumelem = _conn
								.prepareCall("{ ? = call mdsys.sdo_util.getnumelem(?)}");
						cs_getnumelem.registerOutParameter(1, OracleTypes.INTEGER);
						cs_getnumelem.setObject(2, JGeometry.store(geom, _conn));
						cs_getnumelem.execute();
						lcount = cs_getnumelem.getInt(1);
						cs_getnumelem.close();
					} catch (SQLException e) {
						throw e;
					}

					ArrayList geotables = new ArrayList();
					for (j = 1; j <= lcount; j++) {
						try {
							// get single element
							CallableStatement cs_extract = _conn
									.prepareCall("{ ? = call mdsys.sdo_util.extract(?,?)}");
							cs_extract.registerOutParameter(1,
									OracleTypes.STRUCT,
									"MDSYS.SDO_GEOMETRY");
							cs_extract.setObject(2, JGeometry.store(geom, _conn));
							cs_extract.setInt(3, j);

							cs_extract.execute();
							geotables.add(JGeometry.load(JDBCUtil
									.getOracleSTRUCT(cs_extract.getObject(1))));
							cs_extract.close();

						} catch (SQLException e) {
							throw e;
						}

					}

					for (i = 0; i < geotables.size(); i++) {
						sb.append("<gml:curveMember>");
						JGeometry element = (JGeometry) geotables.get(i);
						indent++;
						toGML(indent, element, sb, srsNameOpt);
						sb.append("</gml:curveMember>");
					}

					sb.append ("</gml:" + gmlType + ">");
				} else {

					int[] startNum1 = new int[1];// required to retrieve
													// element type

					J3D_Geometry[] extractGeoms = new J3D_Geometry[1];

					/* initialize input array of geometry type */
					int[] infoElem = new int[geom.getElemInfo().length];
					double[] ordElem = new double[geom.getOrdinatesArray().length];
					for (int ii = 0; ii < geom.getOrdinatesArray().length; ii++)
						ordElem[ii] = (double) geom.getOrdinatesArray()[ii];
					for (int ii = 0; ii < geom.getElemInfo().length; ii++)
						infoElem[ii] = (int) geom.getElemInfo()[ii];
					J3D_Geometry multicurve = new J3D_Geometry(6/* gtype */, 0,
							infoElem, ordElem);
					
					ArrayList simpleCurves = new ArrayList();
					
					ElementExtractor elementExtractor = new ElementExtractor(
							multicurve);
					
					startNum1[0] = 0;
					// Elements flagged 2 by the extractor are skipped, as in the 3D collection
					// branch.
					while ((extractGeoms[0] = elementExtractor.nextElement(startNum1)) != null)
						if (startNum1[0] != 2)
							simpleCurves.add (extractGeoms[0]);
					
					for (int ii = 0; ii < simpleCurves.size(); ii++)
					{
						
						sb.append("<gml:curveMember>");
						J3D_Geometry simpleCurve = (J3D_Geometry) simpleCurves.get(ii);

						int[] infoElem2 = new int[simpleCurve.getElemInfo().length];
						double[] ordElem2 = new double[simpleCurve.getOrdinatesArray().length];

						for (int jj = 0; jj < simpleCurve.getOrdinatesArray().length; jj++)
							ordElem2[jj] = (double) simpleCurve.getOrdinatesArray()[jj];

						for (int jj = 0; jj < simpleCurve.getElemInfo().length; jj++)
							infoElem2[jj] = (int) simpleCurve.getElemInfo()[jj];

						JGeometry clippedCurve = new JGeometry(3000 + simpleCurve.getType()/* gtype */, 0,
											infoElem2, ordElem2);
						indent++;
						toGML(indent, clippedCurve, sb, srsNameOpt);
						sb.append("</gml:curveMember>");
					}
					sb.append("</gml:MultiCurve>");
				}
			} else if (gtype == 7) { // Output MultiSurface
				if (dim == 2) {
					int i, j;
					JGeometry extractGeoms = null;

					try {
						// get number of elements
						CallableStatement cs_getnumelem = _conn
								.prepareCall("{ ? = call mdsys.sdo_util.getnumelem(?)}");
						cs_getnumelem.registerOutParameter(1, OracleTypes.INTEGER);
						cs_getnumelem.setObject(2, JGeometry.store(geom, _conn));
						cs_getnumelem.execute();
						lcount = cs_getnumelem.getInt(1);
						cs_getnumelem.close();
					} catch (SQLException e) {
						throw e;
					}

					ArrayList geotables = new ArrayList();
					for (j = 1; j <= lcount; j++) {// start from 1
						try {
							/* get single element */
							CallableStatement cs_extract = _conn
									.prepareCall("{ ? = call mdsys.sdo_util.extract(?,?)}");
							cs_extract.registerOutParameter(1,
									OracleTypes.STRUCT,
									"MDSYS.SDO_GEOMETRY");
							cs_extract.setObject(2, JGeometry.store(geom, _conn));
							cs_extract.setInt(3, j);
							cs_extract.execute();
							geotables.add(JGeometry.load(JDBCUtil
									.getOracleSTRUCT(cs_extract.getObject(1))));
							cs_extract.close();
						} catch (SQLException e) {
							throw e;
						}
					}
					for (i = 0; i < geotables.size(); i++) {
						sb.append("<gml:surfaceMember>");
						JGeometry element = (JGeometry) geotables.get(i);
						indent++;

						// further outer rings of the element are written as interior rings
						int loop;
						// The polygon branch accepts only 2003 and 2005 rings after the first one,
						// so an unchanged second 1003 ring would raise "54539" there.
						for (loop = 1; loop < element.getElemInfo().length / 3; loop++) {
							if (element.getElemInfo()[(3 * loop + 1)] == 1003)
								element.getElemInfo()[(3 * loop + 1)] = 2003;
						}

						toGML(indent, element, sb, srsNameOpt);
						sb.append("</gml:surfaceMember>");
					}

					sb.append ("</gml:" + gmlType + ">");

				} else {
					int[] startNum1 = new int[1];// required to retrieve
													// element type
					J3D_Geometry[] extractGeoms = new J3D_Geometry[1];

					/* initialize input array of geometry type */
					int[] infoElem = new int[geom.getElemInfo().length];
					double[] ordElem = new double[geom.getOrdinatesArray().length];
					for (int ii = 0; ii < geom.getOrdinatesArray().length; ii++)
						ordElem[ii] = (double) geom.getOrdinatesArray()[ii];
					for (int ii = 0; ii < geom.getElemInfo().length; ii++)
						infoElem[ii] = (int) geom.getElemInfo()[ii];
					J3D_Geometry multisurface = new J3D_Geometry(7/* gtype */,
							0, infoElem, ordElem);
					if (indent != 0) {
						sb.append("<gml:MultiSurface>");
					}
					
					ArrayList simpleSurfaces = new ArrayList();
					ElementExtractor elementExtractor = new ElementExtractor(
							multisurface);
					startNum1[0] = 0;
					// Elements flagged 2 by the extractor are skipped, as for 3D curves.
					while ((extractGeoms[0] = elementExtractor.nextElement(startNum1)) != null)
						if (startNum1[0] != 2)
							simpleSurfaces.add(extractGeoms[0]);
					
					for (int ii = 0; ii < simpleSurfaces.size(); ii++)
					{
						sb.append("<gml:surfaceMember>");
						J3D_Geometry simpleSurface = (J3D_Geometry) simpleSurfaces.get(ii);

						/* initialize input array of geometry type */
						int[] infoElem2 = new int[simpleSurface.getElemInfo().length];
						double[] ordElem2 = new double[simpleSurface.getOrdinatesArray().length];

						for (int jj = 0; jj < simpleSurface.getOrdinatesArray().length; jj++)
							ordElem2[jj] = (double) simpleSurface.getOrdinatesArray()[jj];

						for (int jj = 0; jj < simpleSurface.getElemInfo().length; jj++)
							infoElem2[jj] = (int) simpleSurface.getElemInfo()[jj];

						JGeometry clippedSurface = new JGeometry(3000 + simpleSurface.getType()/* gtype */, 0,
											infoElem2, ordElem2);
						indent++;
						toGML(indent, clippedSurface, sb, srsNameOpt);
						sb.append("</gml:surfaceMember>");

					}
					sb.append("</gml:MultiSurface>");
				}
			} else if ( (gtype == 8) && (eleminfo[1] % 1000 == 7) ) { // Output
																// Solid
				int[] startNum1 = new int[1];// required to retrieve element
												// type
				ArrayList vols = new ArrayList();

				/* initialize input array of geometry type */
				int dims = 3;

				int[] infoElem = new int[geom.getElemInfo().length];
				double[] ordElem = new double[geom.getOrdinatesArray().length];
				for (int ii = 0; ii < geom.getOrdinatesArray().length; ii++)
					ordElem[ii] = (double) geom.getOrdinatesArray()[ii];
				for (int ii = 0; ii < geom.getElemInfo().length; ii++)
					infoElem[ii] = (int) geom.getElemInfo()[ii];
				J3D_Geometry threeDsolid = new J3D_Geometry(8/* gtype */, 0,
						infoElem, ordElem);

				if (indent != 0) {
					sb.append("<gml:Solid>");
				}
				J3D_Geometry extractGeoms = null;

				ArrayList inner_outer_s = new ArrayList();
				ArrayList outer_s = new ArrayList();

				ElementExtractor elementExtractor = new ElementExtractor(
						threeDsolid, 0, 2, 3);

				startNum1[0] = 0;
				while ((extractGeoms = elementExtractor
						.nextElement(startNum1)) != null) {
					if (startNum1[0] != 2) {
						vols.add(extractGeoms);
					}
				}
				// Only the first volume is written. Its parts flagged 2 become interior shells and
				// the rest outer shells, and only the first outer shell is used.
				extractGeoms = (J3D_Geometry) vols.get(0);

				elementExtractor = new ElementExtractor(extractGeoms, 0, 1, 3);

				startNum1[0] = 0;
				while ((extractGeoms = elementExtractor
						.nextElement(startNum1)) != null) {
					if (startNum1[0] == 2) {
						inner_outer_s.add(extractGeoms);
					} else {
						outer_s.add(extractGeoms);
					}
				}
				extractGeoms = (J3D_Geometry) outer_s.get(0);

				elementExtractor = new ElementExtractor(extractGeoms, 0, 0, 3);

				ArrayList triangles = new ArrayList(); // extracted triangles

				startNum1[0] = 0;
				while ((extractGeoms = elementExtractor
						.nextElement(startNum1)) != null) {
					// The exterior keeps the unflagged faces; the interior loop below keeps only
					// the flagged ones.
					if (startNum1[0] != 2) {
						triangles.add(extractGeoms);
					}
				}

				sb.append("<gml:exterior><gml:CompositeSurface>");

				int ii;
				for (ii = 0; ii < triangles.size(); ii++) {
					extractGeoms = (J3D_Geometry) triangles.get(ii);

					sb
							.append("<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing>");
					sb.append("<gml:posList srsDimension=\""
							+ geom.getDimensions() + "\">");
					outputCoordinates(dims, extractGeoms.getOrdinatesArray().length
							/ dims, extractGeoms.getOrdinatesArray(), 0, sb);
					sb.append("</gml:posList>");
					sb
							.append("</gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>");
				}

				sb.append("</gml:CompositeSurface></gml:exterior>");

				for (ii = 0; ii < inner_outer_s.size(); ii++) {
					extractGeoms = (J3D_Geometry) inner_outer_s.get(ii);
					sb.append("<gml:interior><gml:CompositeSurface>");

					elementExtractor = new ElementExtractor(extractGeoms, 0, 0,
							3);
					triangles = new ArrayList();

					int[] startNum = new int[1];
					startNum[0] = 0;
					while ((extractGeoms = elementExtractor.nextElement(startNum)) != null)
						if (startNum[0] == 2)
							triangles.add(extractGeoms);

					for (int iii = 0; iii < triangles.size(); iii++) {
						extractGeoms = (J3D_Geometry) triangles.get(iii);

						sb
								.append("<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing>");
						sb.append("<gml:posList srsDimension=\""
								+ geom.getDimensions() + "\">");
						outputCoordinates(dims, extractGeoms
								.getOrdinatesArray().length
								/ dims, extractGeoms.getOrdinatesArray(), 0, sb);
						sb.append("</gml:posList>");
						sb
								.append("</gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>");
					}
					sb.append("</gml:CompositeSurface></gml:interior>");
				}
				sb.append("</gml:Solid>");

			} else if ( (gtype == 8) && (eleminfo[1] % 1000 == 8) ) {		// Output CompositeSolid

				int [] startNum1   = new int[1];	// required to retrieve element type
				J3D_Geometry[] extractGeoms = new J3D_Geometry[1];

				/* initialize input array of geometry type */
				int [] infoElem = new int[geom.getElemInfo().length];
				double[] ordElem = new double [geom.getOrdinatesArray().length];
				for (int ii = 0; ii < geom.getOrdinatesArray().length; ii++)
					ordElem[ii] = (double) geom.getOrdinatesArray()[ii];
				for (int ii = 0; ii < geom.getElemInfo().length; ii++)
					infoElem[ii] = (int) geom.getElemInfo()[ii];	
				J3D_Geometry threeDsolid = new J3D_Geometry(8/*gtype*/, 0, infoElem, ordElem);
				
				if (indent != 0)
				{
					sb.append("<gml:CompositeSolid>");
				}
				ArrayList simpleSolids = new ArrayList (); //solids of the composite
				ElementExtractor elementExtractor = new ElementExtractor(threeDsolid);
						
				startNum1[0] = 0;

				while ( (extractGeoms[0] = elementExtractor.nextElement(startNum1)) != null )
				{
					if ( startNum1[0] != 2)
						simpleSolids.add (extractGeoms[0]);
				}
				for (int ii = 0; ii < simpleSolids.size(); ii++	)
				{
					sb.append("<gml:solidMember>");
					J3D_Geometry simpleSolid = (J3D_Geometry) simpleSolids.get (ii);
					
					int[] infoElem2 = new int[simpleSolid.getElemInfo().length];
					double[] ordElem2 = new double[simpleSolid.getOrdinatesArray().length];

					for (int jj = 0; jj < simpleSolid.getOrdinatesArray().length; jj++)
						ordElem2[jj] = simpleSolid.getOrdinatesArray()[jj];

					for (int jj = 0; jj < simpleSolid.getElemInfo().length; jj++)
						infoElem2[jj] = simpleSolid.getElemInfo()[jj];

					// Every member is rewritten as gtype 3008 with SRID 0, so the nested call
					// picks Solid or CompositeSolid from the member's own first etype.
					JGeometry clippedSolid = new JGeometry(3008/* gtype */, 0, infoElem2, ordElem2);
					indent++;
					toGML(indent, clippedSolid , sb, srsNameOpt);
					sb.append("</gml:solidMember>");
				}
				sb.append("</gml:CompositeSolid>");
				
			} else if (gtype == 9) { // Output MultiSolid
				
				int[] startNum1 = new int[1];// required to retrieve element
												// type
				ArrayList vols = new ArrayList();

				/* initialize input array of geometry type */
				int[] infoElem = new int[geom.getElemInfo().length];
				double[] ordElem = new double[geom.getOrdinatesArray().length];
				for (int ii = 0; ii < geom.getOrdinatesArray().length; ii++)
					ordElem[ii] = (double) geom.getOrdinatesArray()[ii];
				for (int ii = 0; ii < geom.getElemInfo().length; ii++)
					infoElem[ii] = (int) geom.getElemInfo()[ii];
				J3D_Geometry threeDsolid = new J3D_Geometry(9/* gtype */, 0,
						infoElem, ordElem);
				if (indent != 0) {
					sb.append("<gml:MultiSolid>");
				}
				J3D_Geometry extractGeoms = null;

				ArrayList temp_vols = new ArrayList();			//solids of the multi solid

				ElementExtractor elementExtractor = new ElementExtractor(
						threeDsolid);

				startNum1[0] = 0;
				while ((extractGeoms = elementExtractor
						.nextElement(startNum1)) != null) {
					if (startNum1[0] != 2) {
						temp_vols.add(extractGeoms); // 3-D decomposition
					}
				}

				for (int ii = 0; ii < temp_vols.size(); ii++)
				{
					sb.append("<gml:solidMember>");
					extractGeoms = (J3D_Geometry) temp_vols.get (ii);
					int[] infoElem2 = new int[extractGeoms.getElemInfo().length];
					double[] ordElem2 = new double[extractGeoms.getOrdinatesArray().length];
					for (int jj = 0; jj < extractGeoms.getOrdinatesArray().length; jj++)
						ordElem2[jj] = extractGeoms.getOrdinatesArray()[jj];
					for (int jj = 0; jj < extractGeoms.getElemInfo().length; jj++)
						infoElem2[jj] = extractGeoms.getElemInfo()[jj];

					
					// 3000 + type keeps each member three-dimensional, so a type 8 solid becomes
					// 3008.
					JGeometry clippedGeometry = new JGeometry(3000 + extractGeoms.getType()/* gtype */, 0, infoElem2, ordElem2);
					indent++;
					toGML(indent, clippedGeometry, sb, srsNameOpt);
					sb.append("</gml:solidMember>");
				}
				sb.append("</gml:MultiSolid>");
			}
		}

	}

	/**
	 * Generate 3.1.1 GML from JGeometry object.
	 *
	 * System provided srsName is used
	 * When sdo_srid of geometry is NULL, output format is SDO:
	 *  (gml:srsName="SDO:") without "#srid".
	 *  When sdo_srid is not null, SRID value is given in gml:srsName
	 *  attribute (i.e. SDO:#srid)
	 * @param indent         nesting level; 0 writes the root element with its srsName.
	 * @param geom           JGeometry object to be transformed into GML string.
	 * @param sb             Buffer string where GML will output.
	 * @param srsNameOpt     valid values of this parameter:
	 *                       null or false: return "SDO:<srid>" or "EPSG:<srid>" when SRID is not null, "SDO:" when SRID is null.
	 *                       true: return "urn:ogc:def:crs:EPSG::<srid>";
	 *                       user-defined text: return "<text><srid>".
	 * @param coordOrder     1 means reverse X and Y when the SRID requires it, 0 means keep coord order,
	 *                       2 means X and Y are always swapped; other values are rejected.
	 */

	protected void toGML(int indent, JGeometry geom, StringBuffer sb,
			String srsNameOpt, int coordOrder) throws java.sql.SQLException, IOException,
			DataException, Exception, GeometryExceptionWithContext {
		// if request differ from current axis order semantic, switch X,Y

		if (coordOrder != 0){
	    		// coordOrder 1 swaps X and Y only when GML3g.reverseAxisOrder returns 1 for the
	    		// SRID, and 2 always swaps. Any other non-zero value throws before output starts.
	    		if (coordOrder == 1){
            			// check usual axis order for srid
            			int externSrid = geom.getSRID();
            			if (oracle.spatial.util.GML3g.reverseAxisOrder(coordOrder,externSrid,_conn) == 1){
               				geom = oracle.spatial.util.GML3g.switchXYOrdinates(geom);
            			}
		    	}
	    		else if (coordOrder == 2){
		                 geom = oracle.spatial.util.GML3g.switchXYOrdinates(geom);
	    		}
	    		else throw new Exception("Wrong value for coordOrder parameter: please choose among [0,1,2]");
		}

		// finally call usual method
		toGML(indent, geom, sb, srsNameOpt);

	}

	public static oracle.sql.CLOB to_GML3GeometryCLOB(STRUCT st,
			String nspace, String srsalias) throws SQLException, IOException,
			Exception {

		// Name space and alias are static and cleared to null after the call, not restored to
		// "Non-SDO".
		setsrsNameSpace(nspace);
		setsrsAlias(srsalias);

		Connection conn = null;
		try {
		// "jdbc:default:connection:" returns the session's own connection when running inside the
		// database. It stays in the static field and is reused by later calls.
		if (_conn == null) {
			try {
				conn = DriverManager.getConnection("jdbc:default:connection:");
			} catch (Exception e) {
				throw e;
			}
			setConnection(conn);
		}

		// The temporary CLOB lasts for the session and is closed once written.
		oracle.sql.CLOB gml_clob = oracle.sql.CLOB.createTemporary((OracleConnection)_conn, true, CLOB.DURATION_SESSION);
		gml_clob.open(CLOB.MODE_READWRITE);

		String tmp = to_GML3Geometry(st);
		if (tmp != null) {
			gml_clob.setString(1, tmp);
			gml_clob.close();
		} else {
			gml_clob.close();
			gml_clob = null;
		}

		return gml_clob;
		} finally {
			setsrsNameSpace(null);
			setsrsAlias(null);
		}
	}

	/**
	 * Return GML 3.1.1 document from STRUCT object 
	 * geometry
	 * @param st STRUCT representing a JGeometry object 
	 * @param nspace String representing namespace to be used 
	 *                  (such as http://www.opengis.net/gml)
	 * @param srsalias Alias to be used in gml:srsName 
	 * @return String rapresenting the corresponding GML 3.1.1 
	 *            geometry
	 *   
	 */

	public static String to_GML3Geometry(STRUCT st, String nspace,
			String srsalias) throws SQLException, IOException, Exception {
		return to_GML3Geometry(st, nspace, srsalias, null);
	}

	public static String to_GML3Geometry(STRUCT st, String nspace,
			String srsalias, String srsNameOpt) throws SQLException,
			IOException, Exception {

		setsrsNameSpace(nspace);
		setsrsAlias(srsalias);

		Connection conn = null;
		try {
		if (_conn == null) {
			try {
				conn = DriverManager.getConnection("jdbc:default:connection:");
			} catch (Exception e) {
				throw e;
			}
			setConnection(conn);
		}
		return to_GML3Geometry(st, srsNameOpt);
		} finally {
			setsrsNameSpace(null);
			setsrsAlias(null);
		}
	}

	public static String to_GML3Geometry(STRUCT st) throws SQLException,
			IOException {
		return to_GML3Geometry(st, null);
	}

	public static String to_GML3Geometry(STRUCT st, String srsNameOpt)
			throws SQLException, IOException {

		// A null STRUCT yields null. A connection is required even for geometries whose conversion
		// never queries the database.
		if (st == null) {
			return null;
		}
		if (_conn == null)
			throw new RuntimeException("database connection is null.");
		return to_GML3Geometry(JGeometry.load(st), srsNameOpt);
	}

	public static oracle.sql.CLOB to_GML3GeometryCLOB(STRUCT st)
			throws SQLException, IOException, Exception {

		Connection conn = null;
		if (_conn == null) {
			try {
				conn = DriverManager.getConnection("jdbc:default:connection:");
			} catch (Exception e) {
				throw e;
			}
			setConnection(conn);
		}
		oracle.sql.CLOB gml_clob = oracle.sql.CLOB.createTemporary((OracleConnection)_conn, true, CLOB.DURATION_SESSION);
		gml_clob.open(oracle.sql.CLOB.MODE_READWRITE);
		String tmp = null;
		if ((tmp = to_GML3Geometry(st)) != null) {
			gml_clob.setString(1, tmp);
			gml_clob.close();
		} else {
			gml_clob.close();
			gml_clob = null;
		}
		return gml_clob;
	}

	public static String to_GML3Geometry(JGeometry geom) throws SQLException,
			IOException {
		return to_GML3Geometry(geom, null);
	}

	/**
	 * Any exception during conversion is printed and turned into a null result, so unsupported
	 * geometries reach callers as null rather than as an exception.
	 */
	public static String to_GML3Geometry(JGeometry geom, String srsNameOpt)
			throws SQLException, IOException {
		GML3 converter = new GML3();
		try {
			StringBuffer sb = new StringBuffer();
			converter.toGML(0, geom, sb, srsNameOpt);
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	} // jgeometry

	public static oracle.sql.CLOB to_GML3GeometryCLOB(STRUCT st,
			NUMBER coordOrder) throws SQLException, IOException, Exception {

		Connection conn = null;
		if (_conn == null) {
			try {
				conn = DriverManager.getConnection("jdbc:default:connection:");
			} catch (Exception e) {
				throw e;
			}
			setConnection(conn);
		}
		oracle.sql.CLOB gml_clob = oracle.sql.CLOB.createTemporary((OracleConnection)_conn, true, CLOB.DURATION_SESSION);
		gml_clob.open(CLOB.MODE_READWRITE);
		String tmp = null;
		if ((tmp = to_GML3Geometry(st, coordOrder.intValue())) != null) {
			gml_clob.setString(1, tmp);
			gml_clob.close();
		} else {
			gml_clob.close();
			gml_clob = null;
		}
		return gml_clob;
	} // GML3GeometryCLOB

	public static oracle.sql.CLOB to_GML3GeometryCLOB(STRUCT st, String nspace,
			String srsalias, NUMBER coordOrder) throws SQLException, IOException, Exception {

		setsrsNameSpace(nspace);
		setsrsAlias(srsalias);

		Connection conn = null;
		try {
		if (_conn == null) {
			try {
				conn = DriverManager.getConnection("jdbc:default:connection:");
			} catch (Exception e) {
				throw e;
			}
			setConnection(conn);
		}

		oracle.sql.CLOB gml_clob = oracle.sql.CLOB.createTemporary((OracleConnection)_conn, true, CLOB.DURATION_SESSION);
		gml_clob.open(CLOB.MODE_READWRITE);

		String tmp = to_GML3Geometry(st, coordOrder.intValue());
		if (tmp != null) {
			gml_clob.setString(1, tmp);
			gml_clob.close();
		} else {
			gml_clob.close();
			gml_clob = null;
		}

		return gml_clob;
		} finally {
			setsrsNameSpace(null);
			setsrsAlias(null);
		}
	}

	/**
	 * Return GML 3.1.1 document from STRUCT object geometry
	 * and do-reverse-coord-value
	 * System provided alias is used using geometry srid.
	 * @param st          STRUCT representing a JGeometry object 
	 * @param coordOrder  1 means reverse X and Y when the SRID requires it, 0 means keep coord order,
	 *                      2 means X and Y are always swapped.
	 * @return            String representing associated GML geometry. 
	 */
	public static String to_GML3Geometry(STRUCT st, int coordOrder)
			throws SQLException, IOException {
		return to_GML3Geometry(st, null, coordOrder);
	}

	/**
	 * Return GML 3.1.1 document from STRUCT object
	 * geometry and do-reverse-coord-value
	 *
	 * @param st          STRUCT representing a JGeometry object 
	 * @param srsNameOpt  String representing the gml:srsName option 
	 * @param coordOrder  1 means reverse X and Y when the SRID requires it, 0 means keep coord order
	 * @see oracle.spatial.util.GML3#to_GML3Geometry(oracle.sql.STRUCT, java.lang.String)
	 */
	public static String to_GML3Geometry(STRUCT st, String srsNameOpt,
			int coordOrder) throws SQLException, IOException {

		if (st == null) {
			return null;
		}
		if (_conn == null)
			throw new RuntimeException("database connection is null.");
		// The STRUCT is loaded once; axis swapping and writing happen in the JGeometry overload.
		return to_GML3Geometry(JGeometry.load(st), srsNameOpt, coordOrder);
	}

	public static String to_GML3Geometry(JGeometry geom, String srsNameOpt,
			int coordOrder) throws SQLException, IOException {
		GML3 converter = new GML3();
		try {
			StringBuffer sb = new StringBuffer();
			converter.toGML(0, geom, sb, srsNameOpt, coordOrder);
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	} // jgeometry

	public static String to_GML3Geometry(STRUCT st, String nspace,
			String srsalias, String srsNameOpt, int coordOrder)
			throws SQLException, IOException, Exception {

		setsrsNameSpace(nspace);
		setsrsAlias(srsalias);

		Connection conn = null;
		try {
		if (_conn == null) {
			try {
				conn = DriverManager.getConnection("jdbc:default:connection:");
			} catch (Exception e) {
				throw e;
			}
			setConnection(conn);
		}
		return to_GML3Geometry(st, srsNameOpt, coordOrder);
		} finally {
			setsrsNameSpace(null);
			setsrsAlias(null);
		}
	}

	// Checks whether the SRID is a legacy Oracle SRID; unknown SRIDs count as legacy
	static boolean isLegacy(int srId, Connection conn) throws SQLException{

		logger.finest( "srId : " + srId );

		String sqlStmt = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String srs_legacy = null;
		String res = null     ;

		try{
			sqlStmt = "select IS_LEGACY from MDSYS.SDO_COORD_REF_SYS where SRID = ?";
			pstmt = conn.prepareStatement(sqlStmt);
			pstmt.setInt(1, srId);
			logger.finest( "sqlStmt in GML2.isLegacy: " + sqlStmt );
			logger.finest( "Parameter 1 : " + srId );

			rset = pstmt.executeQuery();
			if(rset.next()){ srs_legacy = rset.getString(1);}
		}finally{
			if(rset != null) rset.close();
			if(pstmt != null) pstmt.close();
		}

		// No matching row, or a value equal to "true" in any case, counts as legacy.
		if(srs_legacy == null){ return true;}
		else if(srs_legacy.equalsIgnoreCase("true")){ return true;}
		else{ return false;}
	}
}
