package oracle.spatial.router.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.router.server.Request;
import oracle.spatial.router.server.RouteRequest;
import oracle.spatial.router.server.RouteResponse;
import oracle.spatial.router.server.RouteSegment;
import oracle.spatial.router.util.JSDOGeometry;
import oracle.spatial.router.util.RouteTranslator;
import oracle.sql.STRUCT;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.impl.PackedCoordinateSequence;
import org.locationtech.jts.linearref.LengthIndexedLine;

/**
 * Turns a computed route (its sub path and edge segments, distance in meters and time in seconds)
 * into a RouteResponse in the units and language of the request: driving directions, with the
 * road names from the EDGE table, one step a road (an edge with driving_directions_detail "high"),
 * a new one at a U-turn, the edges of each step as its sub steps for hierarchical directions, the
 * turn from the change of heading; route and segment geometry, from the edge geometries (or only
 * the node coordinates when detailed geometry is not requested), cut at the start and end
 * percentages of the sub path; and the edge ids joined with ", ".
 */
public class RouteResponseGenerator
{
  private static final int SRID = 8307;

  private LogicalSubPath subPath;
  private EdgeSegment[] edgeSegments;
  private float totalDistance;
  private float totalTime;

  public RouteResponseGenerator(LogicalSubPath subPath, EdgeSegment[] edgeSegments,
                                float totalDistance, float totalTime)
  {
    this.subPath = subPath;
    this.edgeSegments = edgeSegments;
    this.totalDistance = totalDistance;
    this.totalTime = totalTime;
  }

  /**
   * Builds the response of one route (or sub route) of the request.
   *
   * @param request the route request
   * @param conn connection to the router schema, for the edge names and geometries
   */
  public RouteResponse generateRouteResponse(RouteRequest request, Connection conn)
  {
    boolean routeGeom = request.routeGeomRequested() || request.subRouteGeomRequested();
    boolean routeIDs = request.routeEdgeIDsRequested() || request.subRouteEdgeIDsRequested();
    // Edge shapes are fetched only when some geometry is returned. Otherwise the node coordinates
    // are enough for the turn headings.
    boolean detailed = request.returnDetailedGeometry &&
                       (routeGeom || request.returnSegmentGeometry);
    int n = edgeSegments.length;

    String[] names = new String[n];
    double[][] lines = new double[n][];
    readEdges(conn, detailed, names, lines);

    // Cut the first and last edge at the percentages of the sub path.
    double startPct = subPath.getStartPercentage();
    double endPct = subPath.getEndPercentage();
    for (int i = 0; i < n; i++)
    {
      // No geometry was read, or the edge has none. The start and end nodes give a two-point line,
      // so turns and joins still work.
      if (lines[i] == null)
        lines[i] = new double[] {decimal(edgeSegments[i].getStartX()), decimal(edgeSegments[i].getStartY()),
                                 decimal(edgeSegments[i].getEndX()), decimal(edgeSegments[i].getEndY())};
      // Only the first and last edge are cut. A single-edge route gets both percentages, and when
      // start > end clip returns the line reversed.
      double from = (i == 0) ? startPct : 0.0;
      double to = (i == n - 1) ? endPct : 1.0;
      if (from > 0.0 || to < 1.0)
        lines[i] = clip(lines[i], from, to);
    }

    // Group the edges into driving direction steps.
    Locale locale = request.language;
    // Compared case-sensitively. With "high", every edge is its own step.
    boolean perEdge = request.drivingDirectionsDetail.equals("high");
    ArrayList<int[]> groups = new ArrayList<int[]>();
    int first = 0;
    for (int i = 1; i <= n; i++)
    {
      // Closes the step ending before edge i. The i == n test comes first so that names[n] and
      // lines[n] are never read. A U-turn starts a new step even on the same road. With no edges,
      // no step is made.
      if (i == n || perEdge || !sameName(names[i], names[first]) ||
          turnPhrase(lines[i - 1], lines[i]) == RouteTranslator.U_TURN)
      {
        groups.add(new int[] {first, i});
        first = i;
      }
    }

    RouteSegment[] segments = new RouteSegment[groups.size()];
    for (int s = 0; s < segments.length; s++)
    {
      int from = groups.get(s)[0], to = groups.get(s)[1];
      double dist = 0, time = 0;
      for (int i = from; i < to; i++)
      {
        dist += edgeSegments[i].getDistance();
        time += edgeSegments[i].getTime();
      }
      // For s > 0, from is at least 1, so lines[from - 1] exists. The turn is measured between the
      // last edge of the previous step and the first edge of this one.
      int phrase = (s == 0) ? RouteTranslator.START : turnPhrase(lines[from - 1], lines[from]);
      segments[s] = new RouteSegment(s + 1, RouteTranslator.translate(locale, phrase, roadName(locale, names[from])),
                                     convertDistance(request, dist), convertTime(request, time));
      if (request.returnSegmentGeometry)
        segments[s].segmentGeometry = JSDOGeometry.createLinearLineString(join(lines, from, to), 2, SRID);
      if (request.returnSegmentEdgeIDs)
        segments[s].edgeIDs = joinIDs(from, to);
      if (request.returnHierarchicalDirections)
      {
        // One sub step per edge. The first sub step takes the phrase of its step.
        segments[s].subSegments = new RouteSegment[to - from];
        for (int i = from; i < to; i++)
        {
          int subPhrase = (i == from) ? phrase : turnPhrase(lines[i - 1], lines[i]);
          segments[s].subSegments[i - from] =
            new RouteSegment(i - from + 1, RouteTranslator.translate(locale, subPhrase, roadName(locale, names[i])),
                             convertDistance(request, edgeSegments[i].getDistance()),
                             convertTime(request, edgeSegments[i].getTime()));
        }
      }
    }

    // The segment count is the number of steps, even when driving directions are not returned.
    RouteResponse response = new RouteResponse(request.getID(), segments.length,
        convertDistance(request, totalDistance), convertTime(request, totalTime),
        request.returnDrivingDirections ? segments : null,
        routeGeom ? JSDOGeometry.createLinearLineString(join(lines, 0, n), 2, SRID) : null,
        routeIDs ? joinIDs(0, n) : null);
    if (locale != null)
      response.language = locale.getDisplayLanguage(Locale.ENGLISH);
    response.distanceUnit = request.distanceUnit;
    response.timeUnit = request.timeUnit;
    return response;
  }

  /**
   * Reads the name (and, when geometry is true, the shape) of each edge of the route.
   */
  private void readEdges(Connection conn, boolean geometry, String[] names, double[][] lines)
  {
    StringBuffer sql = new StringBuffer("SELECT edge_id, name");
    if (geometry)
      sql.append(", geometry");
    sql.append(" FROM edge WHERE edge_id IN (");
    for (int i = 0; i < edgeSegments.length; i++)
      sql.append(i == 0 ? "?" : (i % 1000 == 0 ? ") OR edge_id IN (?" : ", ?"));
    sql.append(")");

    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = conn.prepareStatement(sql.toString());
      for (int i = 0; i < edgeSegments.length; i++)
        ps.setLong(i + 1, edgeSegments[i].getEdgeID());
      rs = ps.executeQuery();
      while (rs.next())
      {
        long edgeId = rs.getLong(1);
        String name = rs.getString(2);
        double[] ords = null;
        if (geometry)
        {
          Object geom = rs.getObject(3);
          if (geom != null)
            ords = JGeometry.load((STRUCT) geom).getOrdinatesArray();
        }
        // An edge may occur more than once in a route (e.g. a U-turn).
        for (int i = 0; i < edgeSegments.length; i++)
        {
          if (edgeSegments[i].getEdgeID() == edgeId)
          {
            names[i] = name;
            lines[i] = ords;
          }
        }
      }
    }
    catch (SQLException sqle)
    {
      throw new RoutingEngineException("[REE-0115: SQLException caught while trying to query database for route edges: [" + sqle.getMessage() + "]]");
    }
    finally
    {
      try
      {
        if (rs != null) rs.close();
        if (ps != null) ps.close();
      }
      catch (Exception e)
      {
        // Ignore failures while closing resources.
      }
    }
  }

  /**
   * The double written like the float (node coordinates are kept as floats), e.g. -122.495 rather
   * than -122.49499893188477.
   */
  private static double decimal(float f)
  {
    return Double.parseDouble(Float.toString(f));
  }

  private static boolean sameName(String a, String b)
  {
    return (a == null) ? b == null : a.equalsIgnoreCase(b);
  }

  private static String roadName(Locale locale, String name)
  {
    return (name == null || name.trim().length() == 0) ?
           RouteTranslator.translate(locale, RouteTranslator.UNNAMED_ROAD, null) : name;
  }

  /**
   * The phrase for the turn from the end of line a to the start of line b, from the change of
   * heading: below 20 degrees straight on, below 45 a bear, below 160 a turn, else a U-turn.
   */
  private static int turnPhrase(double[] a, double[] b)
  {
    // Uses only the last segment of a and the first of b. Each line needs at least two points,
    // which the fallback to node coordinates provides.
    double h1 = heading(a[a.length - 4], a[a.length - 3], a[a.length - 2], a[a.length - 1]);
    double h2 = heading(b[0], b[1], b[2], b[3]);
    double turn = Math.toDegrees(h2 - h1);
    // Brings the turn into (-180, 180] so that left and right are judged the short way round. For
    // example, headings of 170 and -170 degrees give -340, which becomes 20: a bear left, since
    // positive is counter-clockwise.
    while (turn > 180)
      turn -= 360;
    while (turn <= -180)
      turn += 360;
    double abs = Math.abs(turn);
    if (abs < 20)
      return RouteTranslator.CONTINUE;
    if (abs < 45)
      return (turn > 0) ? RouteTranslator.BEAR_LEFT : RouteTranslator.BEAR_RIGHT;
    if (abs < 160)
      return (turn > 0) ? RouteTranslator.TURN_LEFT : RouteTranslator.TURN_RIGHT;
    return RouteTranslator.U_TURN;
  }

  /**
   * Heading (counter-clockwise from east, radians) from (x1, y1) to (x2, y2) in longitude and
   * latitude degrees.
   */
  private static double heading(double x1, double y1, double x2, double y2)
  {
    // Shrinks the longitude difference by the cosine of the mean latitude. At 60 degrees latitude,
    // one degree of longitude counts as half a degree of latitude.
    return Math.atan2(y2 - y1, (x2 - x1) * Math.cos(Math.toRadians((y1 + y2) / 2)));
  }

  /**
   * The part of a line string between two fractions of its length (reversed when from > to).
   */
  static double[] clip(double[] ords, double from, double to)
  {
    LengthIndexedLine line = new LengthIndexedLine(
      new GeometryFactory().createLineString(new PackedCoordinateSequence.Double(ords, 2, 0)));
    // Fractions are scaled by the line length. On a line of length 200, from 0.25 becomes index
    // 50.
    Coordinate[] c = line.extractLine(from * line.getEndIndex(), to * line.getEndIndex()).getCoordinates();
    double[] res = new double[2 * c.length];
    for (int i = 0; i < c.length; i++)
    {
      res[2 * i] = c[i].x;
      res[2 * i + 1] = c[i].y;
    }
    return res;
  }

  /**
   * The lines from index from (inclusive) to to (exclusive) as one ordinate array; a point that
   * repeats the last one is left out.
   */
  private static double[] join(double[][] lines, int from, int to)
  {
    ArrayList<Double> out = new ArrayList<Double>();
    for (int i = from; i < to; i++)
    {
      for (int k = 0; k < lines[i].length; k += 2)
      {
        int size = out.size();
        // Consecutive edges share their joint node. Skipping an exact repeat keeps that point from
        // appearing twice in the joined line.
        if (size >= 2 && out.get(size - 2) == lines[i][k] && out.get(size - 1) == lines[i][k + 1])
          continue;
        out.add(lines[i][k]);
        out.add(lines[i][k + 1]);
      }
    }
    double[] res = new double[out.size()];
    for (int i = 0; i < res.length; i++)
      res[i] = out.get(i);
    return res;
  }

  private String joinIDs(int from, int to)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = from; i < to; i++)
    {
      if (i > from)
        sb.append(", ");
      sb.append(edgeSegments[i].getEdgeID());
    }
    return sb.toString();
  }

  /**
   * Meters to the distance unit of the request.
   */
  private static double convertDistance(Request request, double meters)
  {
    // 1609.3 meters to a mile, so 3218.6 m is 2 miles. Any other unit returns meters unchanged.
    if (request.distanceUnit.equalsIgnoreCase("mile"))
      return meters / 1609.3D;
    else if (request.distanceUnit.equalsIgnoreCase("km"))
      return meters / 1000.0D;
    return meters;
  }

  /**
   * Seconds to the time unit of the request.
   */
  private static double convertTime(Request request, double seconds)
  {
    // Any unit other than minute or hour returns seconds unchanged.
    if (request.timeUnit.equalsIgnoreCase("minute"))
      return seconds / 60.0D;
    else if (request.timeUnit.equalsIgnoreCase("hour"))
      return seconds / 3600.0D;
    return seconds;
  }
}
