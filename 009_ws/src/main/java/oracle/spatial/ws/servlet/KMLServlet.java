/*
 * Serves KML for one spatial table column over HTTP: GET and POST read BBOX, TABLENAME,
 * COLUMNNAME, LABEL, GEOMETRYCOUNT and LOD, check the names, record the caller's box and address
 * in shared static beans, and take a JDBC connection from the jdbc/KML_CONN_NAME data source. With
 * LOD -1 it queries the layer extent and answers with a NetworkLink document whose URL calls this
 * servlet again at LOD 0 over that extent. Otherwise it turns the box into a closed 3D polygon and
 * counts the geometries that pass sdo_filter. It then either fetches those geometries for
 * ExtendedKML2.to_KML or passes a flattened copy of the box to it. A finally block closes the
 * connection whichever path the response takes.
 */
package oracle.spatial.ws.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.ExtendedKML2;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.wfs.WFSUtil;
import oracle.sql.STRUCT;

/**
 * Servlet implementation class KMLServlet
 */
public class KMLServlet extends HttpServlet {
	/**
	 * Static, so every instance and request of this servlet shares these two beans; init seeds
	 * them with placeholder text and the current time.
	 */
	private static LastMessageBean lastMessage = new LastMessageBean();
	private static LastLocationBean lastLocation = new LastLocationBean();
	private static Logger logger =
	      Logger.getLogger("oracle.spatial.ws.servlet.KMLServlet");
	
	/**
	 * Shared by all requests and written on each call, so it always holds the start time of the
	 * most recent request.
	 */
	private static long lastRequestTime = 0;

    /**
     * Seeds the beans so their getters return the placeholder values instead of null before any
     * client has called.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
       super.init(config);
       lastMessage.setMessage("No message Yet");
       lastMessage.setName("System");
       lastMessage.setUpdated(new Date());
       lastLocation.setCoords("No contact with a client yet");
       lastLocation.setIpAddress("");
       lastLocation.setUpdated(new Date());
    }

    /**
     * @see Servlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException,
                                                              IOException {
        Connection conn = null;
		/******** A simple check for the frequency of requests ***********/
		long currentTime = System.currentTimeMillis();
		// Logs only when more than one second has passed since the previous request: a 1500 ms gap
		// logs, a 300 ms gap does not. The time is recorded in either case.
		if((currentTime - lastRequestTime) > 1000){
			logger.info("Request interval");
		}
		lastRequestTime = currentTime;
		/**************************************************/
		
		boolean polygonGotSmaller[] = {false};
		
		// One-element arrays serve as holders, so ExtendedKML2.to_KML receives these values
		// through the same array objects.
		String[] tableNames = new String[1];
		String[] columnNames = new String[1];
		String[] label = new String[1];
		String[] LODs = new String[1];
		String[] geometryCounts = new String[1];
		String[] serverName = new String[1];
		int[] serverPort = new int[1];
		
		String bbox_coordinates = request.getParameter("BBOX");
		geometryCounts[0]	    = request.getParameter("GEOMETRYCOUNT");
		LODs[0]					= request.getParameter("LOD");
		serverName[0] 			= request.getServerName();
		serverPort[0] 			= request.getServerPort();
		
		try {
			
			// Table and column names are checked with a 64-character limit and the label with no
			// practical limit. A SQLException from any check ends the request before anything is
			// written.
			tableNames[0] = 
				Util.checkSQLName(request.getParameter("TABLENAME"), 64);
			columnNames[0] =
				Util.checkSQLName(request.getParameter("COLUMNNAME"), 64);
			label[0] = 
				Util.checkSQLName(request.getParameter("LABEL"), Integer.MAX_VALUE);
			// An absent label becomes the empty string, so the timing log below prints a value.
			if(label[0] == null) {
				label[0] = "";
			}
		} catch (SQLException e) {
			logger.debug("SQLException: " + e.getMessage());
			e.printStackTrace();
			return;
		}
		
		logger.debug("Bounding Box coordinates: "+bbox_coordinates);
		// Without BBOX the request ends with an empty body, before any connection is opened.
		if(bbox_coordinates == null){
			return;
		}
		
		logger.debug("TableName: "+tableNames[0]);
		logger.debug("ColumnName: "+columnNames[0]);
		
		
		/*********** Check if this the place for worldwind time interval animation *******/
		String remoteIPAddress = request.getRemoteAddr();
		
		// The bean updates and reads happen under this servlet instance's monitor, so the three
		// location fields are set as one group.
		synchronized (this) {
			lastLocation.setCoords(bbox_coordinates);
			lastLocation.setIpAddress(remoteIPAddress);
			lastLocation.setUpdated(new java.util.Date());
			String payload = lastMessage.getMessage();
			String from = lastMessage.getName();
			Date updated = lastMessage.getUpdated();
		}
		
		try {
                    InitialContext ic = new InitialContext();
                    // A lookup or connection failure is only logged, and conn then stays null for
                    // the steps below.
                    DataSource ds = (DataSource)ic.lookup("jdbc/KML_CONN_NAME");
                    conn = ds.getConnection();

                } catch (Exception e) {
                    logger.debug("Exception: " + e.getMessage());
                    e.printStackTrace();
                }
		
		
		try {
		// The content type is set before getWriter so the writer is created for this response
		// type.
		response.setContentType("application/keyhole");
		PrintWriter out = response.getWriter();
		String[] point = null;
		
		// BBOX is read as minX,minY,maxX,maxY. For "-10,20,5,30" the x span is 5 - (-10) = 15 and
		// the y span is 30 - 20 = 10.
		point = bbox_coordinates.split(",");
		
		float x_coord_difference;
		float y_coord_difference;
		
		int numOfGeoms = 0;
		
		
		
		try {
			// The two spans are used here only for the timing log line written before the
			// response.
			x_coord_difference = Float.parseFloat(point[2]) -
				Float.parseFloat(point[0]);
			y_coord_difference = Float.parseFloat(point[3]) -
				Float.parseFloat(point[1]);
			
			
			
		} catch (NumberFormatException e) {
			logger.debug("NumberFormatException: " + e.getMessage());
			e.printStackTrace();
			return;
		}
		
		try{
			// A missing or non-numeric GEOMETRYCOUNT leaves numOfGeoms at 0. The trim accepts
			// input such as " 50".
			if(geometryCounts[0] != null)
				numOfGeoms = Integer.parseInt(geometryCounts[0].trim());
		}catch(NumberFormatException e){
			logger.debug("NumberFormatException: " + e.getMessage());
			e.printStackTrace();
		}
		
		
		int lodNum = 0;
		
		try{
			// LOD follows the same rule and defaults to 0 when absent or unparsable.
			if(LODs[0] != null)
				lodNum = Integer.parseInt(LODs[0].trim());
		}catch(NumberFormatException e){
			logger.debug("NumberFormatException: " + e.getMessage());
			e.printStackTrace();
		}
		
		
		
		// LOD -1 marks the entry request, which is answered with a link document instead of
		// features.
		if(lodNum == -1){
			//first find the layer extent for lod 0
			JGeometry extent_geom = null;
                        PreparedStatement pstmt = null;
                        ResultSet rs = null;
			// SDO_TUNE.EXTENT_OF returns the bounding rectangle of the named column. The checked
			// names are placed inside the SQL string literals.
			String region_buildGeomSQL = "select SDO_TUNE.EXTENT_OF('"+
										tableNames[0]+"','"+
										columnNames[0]+
										"') from dual";
			
			logger.debug("Running sql statement to get layer extent of lowest LOD table: "+region_buildGeomSQL);
			
			
			try{
				pstmt =
                                        conn.prepareStatement(region_buildGeomSQL);
                                        logger.debug("Check1");
				rs = pstmt.executeQuery();
				logger.debug("Check2");

				// Only the last row's geometry is kept; with no row or no extent, as with a failed
				// query, the request ends with a ServletException.
				while (rs.next())  {
					STRUCT jg = 
						JDBCUtil.getOracleSTRUCT(rs,1);
					if(jg==null)
						logger.debug("Check3.1");
					logger.debug("Check3");
					extent_geom =  JGeometry.load(jg);
					
				}	
				logger.debug("Check4");
				if(extent_geom == null)
					throw new SQLException("No layer extent of " + tableNames[0] + "." + columnNames[0]);
			}catch(Exception exception){
				logger.debug("Exception: " + exception.getMessage());
				exception.printStackTrace();
				// Any failure, including the missing-extent case, is rethrown as a
				// ServletException. The finally block still closes the result set and statement.
				throw new ServletException(exception);
			}finally{
				try{
					if (rs != null) {
					      rs.close();
					      rs = null;
					}
					if (pstmt != null) {
					      pstmt.close();
					      pstmt = null;
					}
					
					// Runs with the same SQL text after the statement is closed, and its own
					// SQLException is only logged.
					WFSUtil.clearPreparedCallableStatementsfromWLS(conn, region_buildGeomSQL, true);
				}catch (SQLException e) {
				     logger.debug("SQLException: " + e.getMessage());
				     e.printStackTrace();
				} 
				
			}
			
			
			
			// Turns -1 into 0, so the link document below asks this servlet for LOD 0.
			++lodNum;
		
			logger.debug("lodNum: Should be 0 here-> "+lodNum);
			//further down .. we create the Docs KML segment which only has the description, Name, Visibility, Open, NetworkLink
			//-------- to store the temporary KML string
			StringBuffer st_buffer = new StringBuffer();
			
			// The ordinates 0..3 of the extent give minX,minY,maxX,maxY for the BBOX, and query
			// separators are written as &amp; because the URL sits inside XML.
			st_buffer.append(
							"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"\n"+
							"<kml xmlns=\"http://earth.google.com/kml/2.0\">"+"\n"+
							"<Folder>"+"\n"+
							"<description>Examples of bi directional flow of information</description>"+"\n"+
							"<name>Network Links</name>"+"\n"+
							"<visibility>1</visibility>"+"\n"+
							"<open>1</open>"+"\n"+
							"<NetworkLink>"+"\n"+
							"<description>Lets send coordinates once in a while</description>"+"\n"+
							"<name>Message Pushing</name>"+"\n"+
							"<visibility>1</visibility>"+"\n"+
							"<open>1</open>"+"\n"+
							"<refreshVisibility>1</refreshVisibility>"+"\n"+
							"<flyToView>0</flyToView>"+"\n"+
							"<Url>"+"\n"+
							"<href>http://"+
							serverName[0] + ":" + serverPort[0] +							
							"/SpatialWS-SpatialWS-context-root/kmlservlet"+					
										"?BBOX="+
										extent_geom.getOrdinatesArray()[0] +
										","+
										extent_geom.getOrdinatesArray()[1] +
										","+
										extent_geom.getOrdinatesArray()[2] +
										","+
										extent_geom.getOrdinatesArray()[3] +
										"&amp;"+
										"TABLENAME="+tableNames[0]+
										"&amp;"+
										"COLUMNNAME="+columnNames[0]+
										"&amp;"+
										"GEOMETRYCOUNT="+numOfGeoms+
										"&amp;"+"LABEL="+										
										"&amp;"+
										"LOD="+lodNum+										
							"</href>"+"\n"+
							"<refreshInverval>2</refreshInverval>"+"\n"+
							"<viewRefreshMode>onStop</viewRefreshMode>"+"\n"+
							"<viewRefreshTime>1</viewRefreshTime>"+"\n"+
							"</Url>"+"\n"+
							"</NetworkLink>"+"\n"+
							"</Folder>"+"\n"+
							"</kml>"+"\n");
							
							
			
			// With viewRefreshMode onStop, the client calls the href again with its own view box
			// after each camera stop.
			String networkLinkDocument = st_buffer.toString();
			
			
			//--------------
			
			
			
			
			java.text.NumberFormat nf = 
				new java.text.DecimalFormat("0.00000E0");
			// Each field is left-aligned at a fixed width. With DecimalFormat "0.00000E0", a span
			// of 15 prints as 1.50000E1 and a span of 0.5 as 5.00000E-1.
			String format = "%1$-8s %2$-15s | %3$-10s %4$-10s  %5$-10s | %6$-7s %7$-40s | %8$-8s %9$-3s\n";
			String output = 
				String.format(format, "Timing: ", System.currentTimeMillis(), 
					"LOD level: ", nf.format(x_coord_difference), 
					nf.format(y_coord_difference), "LABEL: ", label[0], "LOD#: ", 
					LODs[0]);
			logger.info(output);
			
		    try {
				conn.close();
	      	}catch (SQLException e){
					logger.debug("SQLException: " + e.getMessage());
					e.printStackTrace();
		    }
			out.println(networkLinkDocument);
			return;
		}else{
			
			// Receives the matching geometries only when fewer than GEOMETRYCOUNT fall within the
			// box.
			ArrayList<JGeometry> geomCollect = new ArrayList<JGeometry>();
			
			/*************** (+) Here we build a JGeometry from the bbox ************/
			JGeometry bbox_Geom = null;
			
			int[] bbox_elemInfo = null;
			double[] bbox_ordCoordArray = null;
			int bbox_SRID = 8307; //the SRID of the bbox_Geom is always geodetic 
			
			int d = 3,  //dimension 3D
				tt = 1003,  // exterior polygon ring
				i = 1;
			
			// One element triplet: ordinates start at offset 1, the element type is tt and the
			// interpretation is i.
			bbox_elemInfo = new int[3];
			bbox_elemInfo[0] = 1;
			bbox_elemInfo[1] = tt; 
			bbox_elemInfo[2] = i;
						
			// Five 3D points with z = 0, with the first point repeated last to close the ring. For
			// "10,20,30,40" the points are (10,20,0), (30,20,0), (30,40,0), (10,40,0), (10,20,0).
			// Each value is parsed as float and widened, so 0.1 becomes 0.10000000149011612.
			bbox_ordCoordArray = new double[15];
			
			bbox_ordCoordArray[0] = Float.parseFloat(point[0]);
			bbox_ordCoordArray[0+1] = Float.parseFloat(point[1]);
			bbox_ordCoordArray[0+2] = 0;
			
			bbox_ordCoordArray[3] = Float.parseFloat(point[2]);
			bbox_ordCoordArray[3+1] = Float.parseFloat(point[1]);
			bbox_ordCoordArray[3+2] = 0;
			
			bbox_ordCoordArray[6] = Float.parseFloat(point[2]);
			bbox_ordCoordArray[6+1] = Float.parseFloat(point[3]);
			bbox_ordCoordArray[6+2] = 0;
			
			bbox_ordCoordArray[9] = Float.parseFloat(point[0]);
			bbox_ordCoordArray[9+1] = Float.parseFloat(point[3]);
			bbox_ordCoordArray[9+2] = 0;
			
			bbox_ordCoordArray[12] = Float.parseFloat(point[0]);
			bbox_ordCoordArray[12+1] = Float.parseFloat(point[1]);
			bbox_ordCoordArray[12+2] = 0;
			
			
			//construct a gtype from dimension and type.
		    int type_bbox = d * 1000 + tt % 1000;
			
			bbox_Geom =
					new  JGeometry(type_bbox,
									bbox_SRID, //SRID 
									bbox_elemInfo, //int[] elemInfo
									bbox_ordCoordArray); //double[] ordCoordArray
			
			
			
			//construct a gtype from dimension and type.
	    	int gType = bbox_Geom.getType() + 3000;
	    	
	    	String gTypeString = String.valueOf(gType);
	    	String bbox_SRID_string = String.valueOf(bbox_Geom.getSRID());
	    	
	    	/********** extract the element info array of bbox_Geom **************/
	    	
            String elemInfoArray_string = "";
            
            // Joins the element info with commas and no trailing separator, giving "1,1003,1".
            for(i=0; i < bbox_Geom.getElemInfo().length; ++i){
            	String temp = String.valueOf(bbox_Geom.getElemInfo()[i]);
            	elemInfoArray_string = 
            			elemInfoArray_string.concat(temp);
            	
            	if(i!=(bbox_Geom.getElemInfo().length - 1)){
            		elemInfoArray_string = 
	            			elemInfoArray_string.concat(",");
            	}
            }
            
            /**********************************************************************/
            
            /** extract the ordinate coordinate array of bbox_Geom ****************/
            String ordCoordArray_string = "";
            
            // Joins the ordinates the same way, e.g. "10.0,20.0,0.0,30.0,20.0,0.0,...", in the
            // double text form of String.valueOf.
            for(i=0; i < bbox_Geom.getOrdinatesArray().length; ++i){
            	String temp = String.valueOf(bbox_Geom.getOrdinatesArray()[i]);
            	ordCoordArray_string = 
            			ordCoordArray_string.concat(temp);
            	if(i!=(bbox_Geom.getOrdinatesArray().length - 1)){
	            	ordCoordArray_string = 
	            			ordCoordArray_string.concat(",");
            	}
            }
            
			//************ (-) End of construction of the bbox geom *****************
			

			PreparedStatement pstmt = null;
			ResultSet rs = null;
                        Statement s = null;
                        
			// Stays -1 if the count query fails. Against a GEOMETRYCOUNT of 0 or more, -1 is
			// smaller, so the fetch path below is taken.
			int numgeoms = -1;
			String getGeometriesSQL="";
			
			
			logger.debug("Starting computing SDO_FILTER...\n");
                        String sqlStmt_sdoFilter = null;
			try {
                            s = conn.createStatement();
				
				
				// Counts the rows whose geometry passes sdo_filter against the box polygon built
				// above, with the same gtype, SRID, element info and ordinates.
				sqlStmt_sdoFilter = 
						"select count(*) from "+
						tableNames[0]+" where "+"sdo_filter( "+columnNames[0]+" , "+
						" sdo_geometry( "+gTypeString+
						" , "+bbox_SRID_string+
						" , null , "+"sdo_elem_info_array( "+
						elemInfoArray_string+
						"),"+
						"sdo_ordinate_array( "+
						ordCoordArray_string+
						"))) "+
						" ='TRUE' ";
				logger.debug("Running sql statement to determine numgeoms within BBOX: "+sqlStmt_sdoFilter);
				
				
				rs = s.executeQuery(sqlStmt_sdoFilter);
				// count(*) without grouping always yields exactly one row, so the single next()
				// reaches it.
				rs.next();
				numgeoms = rs.getInt(1);

			} catch (Exception e) {
				logger.debug("Exception: " + e.getMessage());
			    e.printStackTrace();	
			
   			} finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                    if (s != null) {
                        s.close();
                        s = null;
                    }
                } catch (SQLException e) {
                    logger.debug("SQLException: " + e.getMessage());
                    e.printStackTrace();
                }
   			}
			
			
			logger.debug("Number of interacting geoms: " + numgeoms);
			
			
			//*** look if maxx geoms is > number of geometries within the box.
			//if it is then have an additional parameter to the createKML function specifying that it is 1. the last LOD
			//  and 2. The BBOX specified geometries  still.
			if(numgeoms < numOfGeoms){
				// Example: with GEOMETRYCOUNT 50 and a count of 12, these 12 rows are fetched,
				// ordered by b_id.
				getGeometriesSQL="select b_id, "+columnNames[0]+
				" from "+
				tableNames[0]+" where "+"sdo_filter( "+columnNames[0]+" , "+
				" sdo_geometry( "+gTypeString+
				" , "+bbox_SRID_string+
				" , null , "+"sdo_elem_info_array( "+
				elemInfoArray_string+
				"),"+
				"sdo_ordinate_array( "+
				ordCoordArray_string+
				"))) "+
				" ='TRUE' order by b_id";
			
				logger.debug("Running sql statement when numgeoms is less than geometryCount: "+getGeometriesSQL);


				pstmt = null;
				rs = null;
				try{
					pstmt =
                                        conn.prepareStatement(getGeometriesSQL);
					rs = pstmt.executeQuery();

					// geomCollect keeps the geometries in b_id order. A failure partway through is
					// only logged, and the rows read so far stay in the list.
					while (rs.next())  {
							int id = rs.getInt(1);
							JGeometry jgeomn = 
								JGeometry.load(JDBCUtil.getOracleSTRUCT(rs, 2));
							geomCollect.add(jgeomn);	
										
		             }
		          	               
				}catch(Exception exception){
					logger.debug("Exception: " + exception.getMessage());
					exception.printStackTrace();
				}finally{
					try{
						if (rs != null) {
						      rs.close();
						      rs = null;
						}
						if (pstmt != null) {
						      pstmt.close();
						      pstmt = null;
						}
						
						WFSUtil.clearPreparedCallableStatementsfromWLS(conn, getGeometriesSQL, true);
					}catch (SQLException e) {
					     logger.debug("SQLException: " + e.getMessage());
					     e.printStackTrace();
					} 
					
				}
				
				
				// Inside this branch numgeoms is already below numOfGeoms, so the flag is always
				// set here.
				if(numgeoms!=numOfGeoms)
					polygonGotSmaller[0] = true;
				
				
			}
			
			
			logger.debug("Finished computing SDO_FILTER...\n");
			
			
			
		
			//************* there was some geometries returned from search window ******
			
       	
			String spatFeatures = null; 
	      
			try{
				
		    	// Three outcomes: the flag is set with matches found, the flag is set with none
		    	// found, or the flag is not set because the count reached GEOMETRYCOUNT.
		    	if(polygonGotSmaller[0]){
					if(geomCollect.size()>0){
						spatFeatures =
								ExtendedKML2.to_KML(geomCollect, 
                                                                    tableNames,
									columnNames,									
									numOfGeoms,
									label,
									LODs,																											
									polygonGotSmaller,
                                                                        serverName,
                                                                        serverPort);	
					}else{
						// With the flag set but no geometry fetched, the reply is a KML document
						// holding only an empty Folder.
						spatFeatures =
								"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"\n"+
								"<kml xmlns=\"http://earth.google.com/kml/2.1\">"+"\n"+
								"<Document>"+"\n"+
								"<name>"+"\n"+	
								"RBNL_v3"+
								"</name>"+"\n"+
								"<Folder>"+
								"\n"+
								"</Folder>"+
								"\n"+
								"</Document>"+"\n"+
								"</kml>";	
					}
					
				}else{
					//Flatten bbox_Geom and all associated data
					

					int boxSRID = bbox_Geom.getSRID();
					// Copies the box ordinates element by element into a new array for the rebuilt
					// geometry.
					double[] boxOrdArray = 
							new double[bbox_Geom.getOrdinatesArray().length];
					for(int a=0; a < bbox_Geom.getOrdinatesArray().length; ++a){
						boxOrdArray[a] =  bbox_Geom.getOrdinatesArray()[a];
					}
					
	    			// Rebuilds the box from the same 15 ordinates with gtype 3002 and element info
	    			// {1,2,1}, keeping the original SRID.
	    			JGeometry flattened_bbox_Geom = 
	    				new JGeometry(3002,
	    						boxSRID,
	    						new int[]{1,2,1},
	    						boxOrdArray);
					
	    			spatFeatures = 
							ExtendedKML2.to_KML(flattened_bbox_Geom, 
                                                            tableNames,
								columnNames,								
								numOfGeoms,
								label,
								LODs,								
								polygonGotSmaller,
                                                                serverName,
                                                                serverPort);
				}
			}catch(Exception exception){
				// If to_KML throws, spatFeatures stays null, and println below then writes the
				// text "null".
				logger.debug("Exception: " + exception.getMessage());
				exception.printStackTrace();
			}
			java.text.NumberFormat nf = 
				new java.text.DecimalFormat("0.00000E0");
			String format = "%1$-8s %2$-15s | %3$-10s %4$-10s  %5$-10s | %6$-7s %7$-40s | %8$-8s %9$-3s\n";
			String output = 
				String.format(format, "Timing: ", System.currentTimeMillis(), 
					"LOD level: ", nf.format(x_coord_difference), 
					nf.format(y_coord_difference), "LABEL: ", label[0], "LOD#: ", 
					LODs[0]);
			logger.info(output);
			
		    try {
				conn.close();
	      	}catch (SQLException e){
					logger.debug("SQLException: " + e.getMessage());
					e.printStackTrace();
		    }
		    out.println(spatFeatures);
		    return;
		}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.debug("SQLException: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		
		
	} 


    /**
     * @see Servlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException,
                                                               IOException 
    {
        // POST requests take exactly the GET path, reading the same request parameters.
        doGet(request, response);
    }

    public boolean isXMLInterface() { return false; }

    /**
     * Builds a 2D copy of a geometry whose points have three ordinates each: the gtype is kept
     * unchanged, the SRID is set to 0, and the element offsets and ordinates are recomputed. The
     * ordinate count must be a multiple of 3 for the index arithmetic to fit the new array.
     */
    private static JGeometry convert3Dto2D(JGeometry geom3D) throws Exception{
            int idim = 0;
            int gtype = geom3D.getType();
            int srid = 0;
            JGeometry geom_to_return;

            int[] elemInfo =
                new int[geom3D.getElemInfo().length];
            double[] ordArray =
                new double[geom3D.getOrdinatesArray().length / 3 *
                           2];


            // rescale the element offsets from 3 to 2 ordinates per point
            for (int i = 0; i < geom3D.getElemInfo().length; ++i) {
                // Only the first entry of each triplet is an offset. Offset 1 stays 1 ((0 / 3) * 2
                // + 1), and offset 16 becomes (15 / 3) * 2 + 1 = 11.
                if (i % 3 == 0) {
                    elemInfo[i] = (((geom3D.getElemInfo()[i] - 1) / 3) * 2) + 1;
                } else {
                    elemInfo[i] = geom3D.getElemInfo()[i];
                }
            }

            // drop every third ordinate (the Z value)
            idim = 0;
            for (int i = 0; i < geom3D.getOrdinatesArray().length; ++i) {

                // Indices 2, 5, 8, … are skipped, so 15 ordinates shrink to 10.
                if ((i + 1) % 3 != 0) {
                    ordArray[idim] = geom3D.getOrdinatesArray()[i];
                    idim++;
                }
            }

            geom_to_return =
                    new JGeometry(gtype, srid, elemInfo, ordArray);

            return geom_to_return;
        }
 }
