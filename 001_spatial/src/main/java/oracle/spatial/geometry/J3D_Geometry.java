package oracle.spatial.geometry;

import java.sql.Connection;

import java.util.ArrayList;

/**
 * A three-dimensional geometry (points, lines, polygons, composite
 * surfaces, solids, composite and multi solids) with its 3D operations:
 * interaction, containment, distance, closest points, length, area, volume,
 * centroid, validation, element labels, expansion of optimized boxes and
 * extrusion of 2D polygons.
 * <p>
 * Geometries are read as 3 ordinates a point when the type code gives no
 * dimensions. Faces are planar polygons; solids are closed shells whose
 * faces are oriented counterclockwise seen from outside.
 * <p>
 * An element label is the path of 1-based child positions from the whole
 * geometry down to the element, separated by commas: the top elements of a
 * multi geometry or collection; then the shells of a solid (the solids of a
 * composite solid), the polygons of a surface, the rings of a polygon and
 * the edges of a ring or line. "1,3,1" in a solid is the exterior ring of
 * the third face of its outer shell.
 */
public class J3D_Geometry extends JGeometry
{
  private static final long serialVersionUID = 1L;

  /** Kinds of the nodes of the element tree. */
  static final int MULTI = 6, CSOLID = 5, SOLID = 4, SHELL = 3, POLY = 2, RING = 1, EDGE = 0, POINT = -1;

  public J3D_Geometry(int gtype, int srid, int[] elemInfo, double[] ordinates)
  {
    super(gtype, srid, elemInfo, ordinates);
  }

  /** A point, held as one element (1, 1, 1) with three ordinates. */
  public J3D_Geometry(int gtype, int srid, double x, double y, double z)
  {
    // The element info (1, 1, 1) means offset 1, element type 1 (point), interpretation 1.
    super(gtype, srid, new int[] { 1, 1, 1 }, new double[] { x, y, z });
  }

  int dims()
  {
    // For example, 3008 gives 3 and 2003 gives 2; a type code below 2000, such as 8, is read as 3
    // dimensions.
    int d = gtype / 1000;
    return d >= 2 ? d : 3;
  }

  JGeometry newGeometry(int gtype, int srid, int[] ei, double[] ords)
  {
    return new J3D_Geometry(gtype, srid, ei, ords);
  }

  // ------------------------------------------------------------ expansion

  /**
   * The geometry with optimized boxes (solid interpretation 3) and
   * rectangles (interpretation 3) written out as explicit faces and rings.
   */
  public static J3D_Geometry expandGeom(J3D_Geometry g) throws Exception
  {
    // A geometry held only in the point field has nothing to expand.
    if (g.elemInfo == null || g.ordinates == null)
      return g;
    int d = g.dims(), n = g.elemInfo.length / 3;
    IntList ei = new IntList();
    DoubleList o = new DoubleList();
    for (int t = 0; t < n; t++) {
      int et = etype(g.elemInfo, t), interp = g.elemInfo[3 * t + 2];
      int from = g.elemInfo[3 * t] - 1;
      // An element ends where the next triplet's offset starts; the last one runs to the end of
      // the ordinates. For example, offsets 1 and 19 give the first element ordinates 0 to 17.
      int to = t + 1 < n ? g.elemInfo[3 * (t + 1)] - 1 : g.ordinates.length;
      if (from < 0 || to > g.ordinates.length || from > to)
        throw new DataException("13033: invalid data in the SDO_ELEM_INFO_ARRAY");
      double[] part = new double[to - from];
      System.arraycopy(g.ordinates, from, part, 0, part.length);
      // A box is its min and max corners (6 ordinates). It becomes a solid triplet, a shell
      // triplet whose interpretation is the face count 6, and six rectangle faces. The faces of an
      // inner box are reversed so that they point into the box.
      if ((et == 1007 || et == 2007) && interp == 3 && d == 3 && part.length == 6) {
        // Offsets are 1-based and are read before the points are appended, so the solid and shell
        // triplets share the offset of their first face.
        ei.add(o.size() + 1, et, 1);
        ei.add(o.size() + 1, et == 1007 ? 1006 : 2006, 6);
        double[][] faces = boxFaces(part);
        for (int f = 0; f < 6; f++) {
          ei.add(o.size() + 1, 1003, 1);
          o.addPoints(et == 1007 ? faces[f] : reverse(faces[f], 3), 3, 0);
        }
      } else if ((et == 1003 || et == 2003) && interp == 3 && part.length == 2 * d) {
        ei.add(o.size() + 1, et, 1);
        o.addPoints(rectangle(part, d, et == 1003), d, 0);
      } else {
        ei.add(o.size() + 1, et, interp);
        o.addPoints(part, d, 0);
      }
    }
    return new J3D_Geometry(g.gtype, g.srid, ei.toArray(), o.toArray());
  }

  /** The six faces of a box (min corner, max corner), oriented outward. */
  static double[][] boxFaces(double[] b)
  {
    double x1 = b[0], y1 = b[1], z1 = b[2], x2 = b[3], y2 = b[4], z2 = b[5];
    // Each face is closed (5 points, the last equal to the first) and counterclockwise seen from
    // outside. Its Newell normal then points away from the box, and shellMoments gives the box a
    // positive volume.
    return new double[][] {
      { x1, y1, z1, x1, y2, z1, x2, y2, z1, x2, y1, z1, x1, y1, z1 },   // bottom
      { x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2, x1, y1, z2 },   // top
      { x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, x1, y1, z1 },   // front
      { x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1 },   // back
      { x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1, x1, y1, z1 },   // left
      { x2, y1, z1, x2, y2, z1, x2, y2, z2, x2, y1, z2, x2, y1, z1 } }; // right
  }

  /**
   * Reverses the order of the points but not the ordinates inside a point: (1,2,3, 4,5,6) with d 3
   * gives (4,5,6, 1,2,3).
   */
  static double[] reverse(double[] o, int d)
  {
    double[] r = new double[o.length];
    int np = o.length / d;
    for (int i = 0; i < np; i++)
      System.arraycopy(o, (np - 1 - i) * d, r, i * d, d);
    return r;
  }

  // --------------------------------------------------------- element tree

  /** A node of the element tree: an element and its parts. */
  static class Node
  {
    int kind;
    /**
     * Triplet indexes into the expanded element info; end is exclusive.
     */
    int t, end;          // triplet range in the expanded geometry
    boolean inner;       // an interior ring, an inner shell, or part of one
    double[] pts;        // points (3 a point) of rings, lines, edges and points
    ArrayList children = new ArrayList();
    Node parent;

    Node(int kind, int t, int end, boolean inner)
    {
      this.kind = kind;
      this.t = t;
      this.end = end;
      this.inner = inner;
    }

    Node add(Node c)
    {
      c.parent = this;
      // Once a node is inner, every node added below it is inner too.
      c.inner |= inner;
      children.add(c);
      return c;
    }
  }

  /** The expanded geometry the tree is built on (set by tree()). */
  private transient J3D_Geometry expanded;

  /**
   * The element tree of this geometry. The root stands for the whole
   * geometry: for a single element it is that element's node.
   */
  Node tree() throws Exception
  {
    J3D_Geometry g = expandGeom(this);
    // Node.t and Node.end index this expanded geometry, not this one. nodeGeometry and
    // validateNode read them from here, so tree() must run on the same object first.
    expanded = g;
    Node root = new Node(MULTI, 0, g.elemInfo == null ? 0 : g.elemInfo.length / 3, false);
    if (g.elemInfo == null) {
      if (g.point != null) {
        Node p = root.add(new Node(POINT, 0, 0, false));
        p.pts = new double[] { g.point[0], g.point[1], g.point.length > 2 ? g.point[2] : 0 };
      }
      // A point geometry returns its point node; an empty geometry returns an empty MULTI root.
      return root.children.isEmpty() ? root : (Node)root.children.get(0);
    }
    int n = g.elemInfo.length / 3;
    for (int t = 0; t < n; ) {
      int end = topElementEnd(g.elemInfo, t);
      // Elements of type 0 are skipped over whole.
      if (etype(g.elemInfo, t) != 0)
        g.build(root, t, end);
      t = end;
    }
    int type = getType();
    boolean multi = type == GTYPE_COLLECTION || type == GTYPE_MULTIPOINT || type == GTYPE_MULTICURVE
                    || type == GTYPE_MULTIPOLYGON || type == GTYPE_MULTISOLID;
    // The parent is cleared so that labels start at the element's own parts, and a lone composite
    // surface becomes a parentless shell.
    if (!multi && root.children.size() == 1) {
      Node r = (Node)root.children.get(0);
      r.parent = null;
      return r;
    }
    return root;
  }

  /** Adds the node(s) of the element [t, end) and its parts under parent. */
  private void build(Node parent, int t, int end) throws Exception
  {
    int et = etype(elemInfo, t);
    // Element types 2xxx (interior ring, inner shell or solid) mark the node and everything below
    // it as inner.
    boolean inner = et / 1000 == 2;
    switch (et % 1000) {
    case 1: {
      double[] p = to3(linearize(t));
      // Every point of a point element gets its own node; all of them share the element's triplet
      // range.
      for (int k = 0; k + 3 <= p.length; k += 3) {
        Node pn = parent.add(new Node(POINT, t, t + 1, false));
        pn.pts = new double[] { p[k], p[k + 1], p[k + 2] };
      }
      break;
    }
    case 2: case 4:
      // Lines (2) and compound lines (4) are also RING nodes. validateNode tells them apart from
      // rings by element type.
      ringNode(parent, t, RING);
      break;
    case 3: case 5: {
      Node poly = parent.add(new Node(POLY, t, end, inner));
      for (int k = t; k < end; k = elementEnd(elemInfo, k))
        ringNode(poly, k, RING);
      break;
    }
    case 6: {
      Node shell = parent.add(new Node(SHELL, t, end, inner));
      for (int k = t + 1; k < end; ) {
        int pe = topElementEnd(elemInfo, k);
        if (et == 2006)
          pe = elementEnd(elemInfo, k);
        build(shell, k, pe);
        k = pe;
      }
      break;
    }
    case 7: {
      Node solid = parent.add(new Node(SOLID, t, end, inner));
      for (int k = t + 1; k < end; k = elementEnd(elemInfo, k))
        build(solid, k, elementEnd(elemInfo, k));
      break;
    }
    case 8: {
      // The parts of a composite solid are never marked inner by the composite itself.
      Node cs = parent.add(new Node(CSOLID, t, end, false));
      for (int k = t + 1; k < end; k = elementEnd(elemInfo, k))
        build(cs, k, elementEnd(elemInfo, k));
      break;
    }
    default:
      // validate turns this exception into its error string.
      throw new DataException("13029: invalid element type " + et);
    }
  }

  private Node ringNode(Node parent, int t, int kind)
  {
    Node r = parent.add(new Node(kind, t, t + 1, etype(elemInfo, t) / 1000 == 2));
    int et = etype(elemInfo, t);
    // A compound line or ring covers its header triplet and its subelements; any other ring covers
    // one triplet.
    if (et == 4 || et == 1005 || et == 2005)
      r.end = elementEnd(elemInfo, t);
    r.pts = to3(linearize(t));
    // One edge per pair of consecutive points: a closed square of 5 points gives 4 edges, and a
    // single point gives none. Every edge shares the ring's triplet range.
    for (int k = 0; k + 6 <= r.pts.length; k += 3) {
      Node e = r.add(new Node(EDGE, r.t, r.end, false));
      e.pts = new double[6];
      System.arraycopy(r.pts, k, e.pts, 0, 6);
    }
    return r;
  }

  /** Points with 3 ordinates each (z 0 for 2D data). */
  private double[] to3(double[] o)
  {
    int d = dims();
    if (d == 3)
      return o;
    // 2D (1,2, 3,4) becomes (1,2,0, 3,4,0). With 4 or more dimensions, the ordinates after z are
    // dropped.
    double[] r = new double[o.length / d * 3];
    for (int i = 0, j = 0; i + d <= o.length; i += d, j += 3) {
      r[j] = o[i];
      r[j + 1] = o[i + 1];
      r[j + 2] = d > 2 ? o[i + 2] : 0;
    }
    return r;
  }

  /** The geometry of a node of the tree of this geometry. */
  J3D_Geometry nodeGeometry(Node nd)
  {
    J3D_Geometry g = expanded;
    switch (nd.kind) {
    case POINT:
      return new J3D_Geometry(3001, srid, nd.pts[0], nd.pts[1], nd.pts[2]);
    case EDGE:
      return new J3D_Geometry(3002, srid, new int[] { 1, 2, 1 }, (double[])nd.pts.clone());
    case RING: {
      int et = etype(g.elemInfo, nd.t);
      boolean line = et == 2 || et == 4;
      // Lines and compound rings are cut from the triplets so that their arcs are kept. Simple
      // rings are rebuilt from their linearized points.
      if (line || et % 1000 == 5)
        return (J3D_Geometry)g.subGeometry(nd.t, nd.end, line ? GTYPE_CURVE : GTYPE_POLYGON);
      return new J3D_Geometry(3003, srid, new int[] { 1, et, 1 }, (double[])nd.pts.clone());
    }
    case POLY: case SHELL:
      return (J3D_Geometry)g.subGeometry(nd.t, nd.end, GTYPE_POLYGON);
    case SOLID: case CSOLID:
      return (J3D_Geometry)g.subGeometry(nd.t, nd.end, GTYPE_SOLID);
    default:
      // The MULTI root stands for the whole expanded geometry.
      return g;
    }
  }

  // ------------------------------------------------------------ primitives

  /** The points, segments and faces of a geometry, and its solids. */
  static class Parts
  {
    ArrayList points = new ArrayList();   // double[3]
    ArrayList segments = new ArrayList(); // double[6]
    ArrayList faces = new ArrayList();    // Face
    /**
     * The face list of a solid holds the faces of all its shells, inner ones too. inSolid
     * therefore counts crossings of cavity walls as well.
     */
    ArrayList solids = new ArrayList();   // ArrayList of Face (all shells)
  }

  /** A planar polygon: rings of 3D points (closed) and its unit normal. */
  static class Face
  {
    double[][] rings;
    double[] normal;
    /**
     * The first point of the exterior ring: a point on the face's plane.
     */
    double[] origin;
  }

  Parts parts() throws Exception
  {
    Parts p = new Parts();
    collect(tree(), p, null);
    return p;
  }

  private void collect(Node nd, Parts p, ArrayList solid)
  {
    if (nd.kind == POINT) {
      p.points.add(nd.pts);
      return;
    }
    if (nd.kind == EDGE) {
      p.segments.add(nd.pts);
      return;
    }
    if (nd.kind == POLY) {
      Face f = new Face();
      ArrayList rings = new ArrayList();
      for (int i = 0; i < nd.children.size(); i++) {
        Node c = (Node)nd.children.get(i);
        if (c.kind == RING)
          rings.add(c.pts);
      }
      f.rings = (double[][])rings.toArray(new double[rings.size()][]);
      // A ring whose points lie on one line gets a zero normal.
      f.normal = newell(f.rings[0]);
      f.origin = new double[] { f.rings[0][0], f.rings[0][1], f.rings[0][2] };
      p.faces.add(f);
      if (solid != null)
        solid.add(f);
    }
    if (nd.kind == SOLID) {
      solid = new ArrayList();
      p.solids.add(solid);
    }
    // A ring of a single point has no edges, so it is kept as a point in order to still count for
    // distance.
    if (nd.kind == RING && nd.pts.length == 3)
      p.points.add(nd.pts);
    for (int i = 0; i < nd.children.size(); i++)
      collect((Node)nd.children.get(i), p, solid);
  }

  /** The Newell normal of a closed ring, of length twice its area (not normalized). */
  static double[] newellRaw(double[] r)
  {
    // The ring must repeat its first point at the end; only consecutive pairs are summed. For the
    // counterclockwise unit square (0,0),(1,0),(1,1),(0,1),(0,0) in the plane z = 0, the result is
    // (0,0,2).
    double nx = 0, ny = 0, nz = 0;
    for (int i = 0; i + 5 < r.length; i += 3) {
      nx += (r[i + 1] - r[i + 4]) * (r[i + 2] + r[i + 5]);
      ny += (r[i + 2] - r[i + 5]) * (r[i] + r[i + 3]);
      nz += (r[i] - r[i + 3]) * (r[i + 1] + r[i + 4]);
    }
    return new double[] { nx, ny, nz };
  }

  static double[] newell(double[] r)
  {
    double[] n = newellRaw(r);
    double l = len(n);
    // A zero vector is returned as it is instead of dividing by zero.
    return l == 0 ? n : new double[] { n[0] / l, n[1] / l, n[2] / l };
  }

  static double len(double[] v)
  {
    return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
  }

  static double dot(double[] a, double[] b)
  {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  static double[] sub(double[] a, int i, double[] b, int j)
  {
    return new double[] { a[i] - b[j], a[i + 1] - b[j + 1], a[i + 2] - b[j + 2] };
  }

  static double[] cross(double[] a, double[] b)
  {
    return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
  }

  static double dist(double[] a, int i, double[] b, int j)
  {
    return len(sub(a, i, b, j));
  }

  /** Whether point q (lying in the face's plane) is inside the face (even-odd over all rings). */
  static boolean inFace(Face f, double[] q)
  {
    double[] n = f.normal;
    // Projects onto the plane of the two axes where the normal is smallest. This keeps the
    // projected polygon from collapsing.
    int drop = Math.abs(n[0]) > Math.abs(n[1]) ? (Math.abs(n[0]) > Math.abs(n[2]) ? 0 : 2)
                                               : (Math.abs(n[1]) > Math.abs(n[2]) ? 1 : 2);
    int u = drop == 0 ? 1 : 0, v = drop == 2 ? 1 : 2;
    boolean in = false;
    for (int k = 0; k < f.rings.length; k++) {
      double[] r = f.rings[k];
      for (int i = 0; i + 5 < r.length; i += 3) {
        double ui = r[i + u], vi = r[i + v], uj = r[i + 3 + u], vj = r[i + 3 + v];
        // The half-open test (vi > q, vj <= q) counts a crossing at a shared vertex once. Toggling
        // over all rings leaves points in holes outside.
        if ((vi > q[v]) != (vj > q[v]) && q[u] < (uj - ui) * (q[v] - vi) / (vj - vi) + ui)
          in = !in;
      }
    }
    return in;
  }

  /** The projection of q onto the face's plane when it falls inside the face, else null. */
  static double[] projectInFace(Face f, double[] q)
  {
    // The signed distance of q from the plane; the normal has unit length.
    double h = dot(sub(q, 0, f.origin, 0), f.normal);
    double[] p = { q[0] - h * f.normal[0], q[1] - h * f.normal[1], q[2] - h * f.normal[2] };
    return inFace(f, p) ? p : null;
  }

  /** The point where segment s crosses the face, or null. */
  static double[] crossFace(Face f, double[] s)
  {
    double h1 = dot(sub(s, 0, f.origin, 0), f.normal);
    double h2 = dot(sub(s, 3, f.origin, 0), f.normal);
    // No crossing when both ends lie strictly on the same side, or at the same height (which
    // includes a segment lying in the plane). An end that touches the plane does count.
    if ((h1 > 0 && h2 > 0) || (h1 < 0 && h2 < 0) || h1 == h2)
      return null;
    // The fraction along s where it meets the plane: h1 1 and h2 -3 give 0.25.
    double a = h1 / (h1 - h2);
    double[] p = { s[0] + a * (s[3] - s[0]), s[1] + a * (s[4] - s[1]), s[2] + a * (s[5] - s[2]) };
    return inFace(f, p) ? p : null;
  }

  /** Whether q is inside the closed shells of a solid (ray crossing count). */
  static boolean inSolid(ArrayList solid, double[] q)
  {
    // A ray of length about 1e7 in a fixed, slightly uneven direction. Crossings farther away than
    // that are not counted.
    double[] far = { q[0] + 1.0e7 * 0.5773, q[1] + 1.0e7 * 0.5779, q[2] + 1.0e7 * 0.5767 };
    double[] s = { q[0], q[1], q[2], far[0], far[1], far[2] };
    int count = 0;
    for (int i = 0; i < solid.size(); i++)
      if (crossFace((Face)solid.get(i), s) != null)
        count++;
    // An odd count means inside. A point in a cavity crosses the inner shell as well, so it counts
    // as outside.
    return count % 2 == 1;
  }

  /** The closest points of point p and segment s: {on p, on s}. */
  static double[][] pointSegment(double[] p, double[] s)
  {
    double[] d = sub(s, 3, s, 0);
    double l2 = dot(d, d);
    // The parameter along s is clamped to [0, 1]. A zero-length segment gives its start.
    double a = l2 == 0 ? 0 : Math.max(0, Math.min(1, dot(sub(p, 0, s, 0), d) / l2));
    return new double[][] { p, { s[0] + a * d[0], s[1] + a * d[1], s[2] + a * d[2] } };
  }

  /** The closest points of segments s and t: {on s, on t}. */
  static double[][] segmentSegment(double[] s, double[] t)
  {
    double[] d1 = sub(s, 3, s, 0), d2 = sub(t, 3, t, 0), r = sub(s, 0, t, 0);
    double a = dot(d1, d1), e = dot(d2, d2), f = dot(d2, r);
    double sc, tc;
    if (a == 0 && e == 0) {
      sc = 0; tc = 0;
    } else if (a == 0) {
      sc = 0; tc = Math.max(0, Math.min(1, f / e));
    } else {
      double c = dot(d1, r);
      if (e == 0) {
        tc = 0; sc = Math.max(0, Math.min(1, -c / a));
      } else {
        double b = dot(d1, d2), den = a * e - b * b;
        // den is 0 for parallel segments; sc then starts at 0 and only tc is adjusted.
        sc = den != 0 ? Math.max(0, Math.min(1, (b * f - c * e) / den)) : 0;
        tc = (b * sc + f) / e;
        // A tc clamped to an end of t means sc is recomputed against that end.
        if (tc < 0) {
          tc = 0; sc = Math.max(0, Math.min(1, -c / a));
        } else if (tc > 1) {
          tc = 1; sc = Math.max(0, Math.min(1, (b - c) / a));
        }
      }
    }
    return new double[][] { { s[0] + sc * d1[0], s[1] + sc * d1[1], s[2] + sc * d1[2] },
                            { t[0] + tc * d2[0], t[1] + tc * d2[1], t[2] + tc * d2[2] } };
  }

  /** Keeps the closer of the pair in best and the candidate c. */
  private static double[][] closer(double[][] best, double[][] c)
  {
    if (c == null)
      return best;
    // On equal distances, the earlier pair is kept.
    if (best == null || dist(c[0], 0, c[1], 0) < dist(best[0], 0, best[1], 0))
      return c;
    return best;
  }

  /** The closest points of a and b: {on a, on b}; null when either is empty. */
  static double[][] closest(Parts a, Parts b)
  {
    // a point of one inside a solid of the other
    double[][] in = containedPoint(a, b);
    if (in != null)
      return in;
    in = containedPoint(b, a);
    if (in != null)
      return new double[][] { in[1], in[0] };
    double[][] best = null;
    // Pairs tried: vertex with point, segment and face interior; segment with segment; segment
    // crossing a face. Face against face is covered by the edges of the faces.
    ArrayList ap = vertices(a), bp = vertices(b);
    for (int i = 0; i < ap.size(); i++) {
      double[] p = (double[])ap.get(i);
      for (int j = 0; j < b.points.size(); j++)
        best = closer(best, new double[][] { p, (double[])b.points.get(j) });
      for (int j = 0; j < b.segments.size(); j++)
        best = closer(best, pointSegment(p, (double[])b.segments.get(j)));
      for (int j = 0; j < b.faces.size(); j++) {
        double[] q = projectInFace((Face)b.faces.get(j), p);
        if (q != null)
          best = closer(best, new double[][] { p, q });
      }
    }
    for (int i = 0; i < bp.size(); i++) {
      double[] p = (double[])bp.get(i);
      for (int j = 0; j < a.points.size(); j++)
        best = closer(best, new double[][] { (double[])a.points.get(j), p });
      for (int j = 0; j < a.segments.size(); j++) {
        double[][] c = pointSegment(p, (double[])a.segments.get(j));
        best = closer(best, new double[][] { c[1], c[0] });
      }
      for (int j = 0; j < a.faces.size(); j++) {
        double[] q = projectInFace((Face)a.faces.get(j), p);
        if (q != null)
          best = closer(best, new double[][] { q, p });
      }
    }
    for (int i = 0; i < a.segments.size(); i++) {
      double[] s = (double[])a.segments.get(i);
      for (int j = 0; j < b.segments.size(); j++)
        best = closer(best, segmentSegment(s, (double[])b.segments.get(j)));
      for (int j = 0; j < b.faces.size(); j++) {
        double[] q = crossFace((Face)b.faces.get(j), s);
        if (q != null)
          best = closer(best, new double[][] { q, q });
      }
    }
    for (int i = 0; i < b.segments.size(); i++) {
      double[] s = (double[])b.segments.get(i);
      for (int j = 0; j < a.faces.size(); j++) {
        double[] q = crossFace((Face)a.faces.get(j), s);
        if (q != null)
          best = closer(best, new double[][] { q, q });
      }
    }
    // Null when no pair was found, for example when either side has no parts.
    return best;
  }

  /** All points and segment end points. */
  private static ArrayList vertices(Parts p)
  {
    ArrayList l = new ArrayList(p.points);
    for (int i = 0; i < p.segments.size(); i++) {
      double[] s = (double[])p.segments.get(i);
      l.add(new double[] { s[0], s[1], s[2] });
      l.add(new double[] { s[3], s[4], s[5] });
    }
    return l;
  }

  /** A vertex of a inside a solid of b, as a pair of equal points, or null. */
  private static double[][] containedPoint(Parts a, Parts b)
  {
    if (b.solids.isEmpty())
      return null;
    ArrayList v = vertices(a);
    for (int i = 0; i < v.size(); i++)
      for (int j = 0; j < b.solids.size(); j++)
        if (inSolid((ArrayList)b.solids.get(j), (double[])v.get(i)))
          return new double[][] { (double[])v.get(i), (double[])v.get(i) };
    return null;
  }

  // ------------------------------------------------------------ operations

  /**
   * Whether this geometry and g interact: they are no more than tolerance
   * apart, or one lies inside a solid of the other.
   */
  public boolean anyInteract(J3D_Geometry g, double tolerance) throws Exception
  {
    // Tolerance is only compared here. Empty geometries make distance throw.
    return distance(g, tolerance) <= tolerance;
  }

  /** The shortest distance between this geometry and g (0 when they interact). */
  public double distance(J3D_Geometry g, double tolerance) throws Exception
  {
    double[][] c = closest(parts(), g.parts());
    if (c == null)
      throw new DataException("13050: unable to compute the distance of empty geometries");
    return dist(c[0], 0, c[1], 0);
  }

  /**
   * The closest points of this geometry and g: a list of two point
   * geometries, the first on this geometry, the second on g.
   */
  public ArrayList closestPoints(J3D_Geometry g, double tolerance) throws Exception
  {
    double[][] c = closest(parts(), g.parts());
    if (c == null)
      return null;
    ArrayList l = new ArrayList();
    l.add(new J3D_Geometry(3001, srid, c[0][0], c[0][1], c[0][2]));
    // The second point keeps the SRID of g.
    l.add(new J3D_Geometry(3001, g.srid, c[1][0], c[1][1], c[1][2]));
    return l;
  }

  /**
   * Whether this geometry is completely inside g: every vertex lies inside
   * a solid of g, farther than tolerance from its faces, and no edge crosses
   * a face of g. When g has no solid, every vertex must lie on g (within
   * tolerance).
   */
  public boolean inside3d(J3D_Geometry g, double tolerance) throws Exception
  {
    Parts a = parts(), b = g.parts();
    ArrayList v = vertices(a);
    if (v.isEmpty())
      return false;
    for (int i = 0; i < v.size(); i++) {
      Parts pt = new Parts();
      pt.points.add(v.get(i));
      // Only b's boundary is used, so that a vertex inside a solid is measured to the faces
      // instead of getting 0.
      double[][] c = closest(pt, boundary(b));
      double d = c == null ? Double.POSITIVE_INFINITY : dist(c[0], 0, c[1], 0);
      if (b.solids.isEmpty()) {
        if (d > tolerance)
          return false;
        continue;
      }
      boolean in = false;
      for (int j = 0; j < b.solids.size() && !in; j++)
        in = inSolid((ArrayList)b.solids.get(j), (double[])v.get(i));
      // Each vertex must be inside a solid and farther than tolerance from the boundary; a vertex
      // on the boundary fails.
      if (!in || d <= tolerance)
        return false;
    }
    if (!b.solids.isEmpty())
      for (int i = 0; i < a.segments.size(); i++)
        for (int j = 0; j < b.faces.size(); j++)
          if (crossFace((Face)b.faces.get(j), (double[])a.segments.get(i)) != null)
            return false;
    return true;
  }

  /** The parts without solids (only the boundary faces). */
  private static Parts boundary(Parts p)
  {
    Parts b = new Parts();
    // The lists are shared, not copied.
    b.points = p.points;
    b.segments = p.segments;
    b.faces = p.faces;
    return b;
  }

  /**
   * The length: of lines, their length; of polygons and surfaces, the
   * perimeter of all rings; of solids, the length of all distinct edges.
   * @param dims  2 to measure in x and y only, 3 (or any other) in x, y and z
   */
  public double length(int dims, double tolerance) throws Exception
  {
    Parts p = parts();
    double sum = 0;
    java.util.HashSet seen = new java.util.HashSet();
    for (int i = 0; i < p.segments.size(); i++) {
      double[] s = (double[])p.segments.get(i);
      // In a solid, every edge belongs to two faces. An edge is counted once when its exact
      // ordinates were seen before in either direction; (0,0,0)-(1,0,0) and (1,0,0)-(0,0,0) count
      // once. This applies to all segments once any solid exists.
      if (!p.solids.isEmpty()) {
        String k1 = s[0] + " " + s[1] + " " + s[2] + " " + s[3] + " " + s[4] + " " + s[5];
        String k2 = s[3] + " " + s[4] + " " + s[5] + " " + s[0] + " " + s[1] + " " + s[2];
        if (seen.contains(k1) || seen.contains(k2))
          continue;
        seen.add(k1);
      }
      // With dims 2, the z difference is dropped.
      double dz = dims == 2 ? 0 : s[5] - s[2];
      sum += Math.sqrt((s[3] - s[0]) * (s[3] - s[0]) + (s[4] - s[1]) * (s[4] - s[1]) + dz * dz);
    }
    return sum;
  }

  /** The area of the faces (exterior ring less interior rings); 0 for points and lines. */
  public double area(double tolerance) throws Exception
  {
    Parts p = parts();
    double sum = 0;
    for (int i = 0; i < p.faces.size(); i++)
      sum += faceArea((Face)p.faces.get(i));
    return sum;
  }

  private static double faceArea(Face f)
  {
    // Newell lengths have no sign, so hole orientation does not matter: a 10 by 10 face with a 2
    // by 2 hole gives 100 - 4 = 96.
    double a = len(newellRaw(f.rings[0])) / 2;
    for (int k = 1; k < f.rings.length; k++)
      a -= len(newellRaw(f.rings[k])) / 2;
    return a;
  }

  /** The volume of the solids (outer shell less inner shells). */
  public double volume(double tolerance) throws Exception
  {
    Parts p = parts();
    if (p.solids.isEmpty())
      throw new DataException("54530: volume is defined only for solids");
    double sum = 0;
    Node root = tree();
    ArrayList solids = new ArrayList();
    nodes(root, SOLID, solids);
    for (int i = 0; i < solids.size(); i++) {
      Node s = (Node)solids.get(i);
      for (int k = 0; k < s.children.size(); k++) {
        Node shell = (Node)s.children.get(k);
        // The shell's orientation is ignored. Inner shells subtract: outer 8 and inner 1 give 7.
        double v = Math.abs(shellMoments(shell)[0]);
        sum += shell.inner ? -v : v;
      }
    }
    return sum;
  }

  /** All nodes of the given kind below nd (nd included), depth first. */
  static void nodes(Node nd, int kind, ArrayList out)
  {
    if (nd.kind == kind)
      out.add(nd);
    for (int i = 0; i < nd.children.size(); i++)
      nodes((Node)nd.children.get(i), kind, out);
  }

  /** The ring nodes below a node. */
  private static void ringNodes(Node nd, ArrayList rings)
  {
    if (nd.kind == RING) {
      rings.add(nd);
      return;
    }
    for (int i = 0; i < nd.children.size(); i++)
      ringNodes((Node)nd.children.get(i), rings);
  }

  /**
   * Signed volume and first moments {v, mx, my, mz} of a closed shell, from
   * the tetrahedra between the origin and a fan of each ring.
   */
  private static double[] shellMoments(Node shell)
  {
    ArrayList rings = new ArrayList();
    ringNodes(shell, rings);
    double[] m = new double[4];
    for (int k = 0; k < rings.size(); k++) {
      double[] r = ((Node)rings.get(k)).pts;
      // Fans each ring from its first point: triangles (p0, pi, pi+1). The triangle through the
      // closing point has zero volume. Each tetrahedron with the origin has volume a.(b x c)/6 and
      // centroid (a+b+c)/4, so the origin drops out. An outward unit cube gives 1.
      for (int i = 3; i + 5 < r.length; i += 3) {
        double[] a = { r[0], r[1], r[2] };
        double[] b = { r[i], r[i + 1], r[i + 2] };
        double[] c = { r[i + 3], r[i + 4], r[i + 5] };
        double v = dot(a, cross(b, c)) / 6;
        m[0] += v;
        m[1] += v * (a[0] + b[0] + c[0]) / 4;
        m[2] += v * (a[1] + b[1] + c[1]) / 4;
        m[3] += v * (a[2] + b[2] + c[2]) / 4;
      }
    }
    return m;
  }

  /**
   * The centroid: of solids, of their volume; of surfaces, of their area; of
   * lines, of their length; of points, their mean.
   * @return a point geometry, or null for an empty geometry
   */
  public J3D_Geometry centroid3d(double tolerance) throws Exception
  {
    Node root = tree();
    ArrayList solids = new ArrayList();
    nodes(root, SOLID, solids);
    double w = 0, x = 0, y = 0, z = 0;
    if (!solids.isEmpty()) {
      for (int i = 0; i < solids.size(); i++) {
        Node s = (Node)solids.get(i);
        for (int k = 0; k < s.children.size(); k++) {
          double[] m = shellMoments((Node)s.children.get(k));
          // Makes each shell's volume positive, then negative for inner shells. Its moments are
          // flipped with it so that the centroid stays consistent.
          double sign = (m[0] < 0 ? -1 : 1) * (((Node)s.children.get(k)).inner ? -1 : 1);
          w += sign * m[0]; x += sign * m[1]; y += sign * m[2]; z += sign * m[3];
        }
      }
    } else {
      Parts p = parts();
      if (!p.faces.isEmpty()) {
        for (int i = 0; i < p.faces.size(); i++) {
          Face f = (Face)p.faces.get(i);
          for (int k = 0; k < f.rings.length; k++) {
            double[] r = f.rings[k];
            double sign = k == 0 ? 1 : -1;
            double[] n0 = newell(r);
            for (int j = 3; j + 5 < r.length; j += 3) {
              double[] t = cross(sub(r, j, r, 0), sub(r, j + 3, r, 0));
              // Each fan triangle is signed against the ring's own normal, so the parts of concave
              // rings cancel. Interior rings then subtract through sign.
              double a = sign * dot(t, n0) / 2;
              w += a;
              x += a * (r[0] + r[j] + r[j + 3]) / 3;
              y += a * (r[1] + r[j + 1] + r[j + 4]) / 3;
              z += a * (r[2] + r[j + 2] + r[j + 5]) / 3;
            }
          }
        }
      } else if (!p.segments.isEmpty()) {
        for (int i = 0; i < p.segments.size(); i++) {
          double[] s = (double[])p.segments.get(i);
          double l = dist(s, 3, s, 0);
          w += l;
          x += l * (s[0] + s[3]) / 2; y += l * (s[1] + s[4]) / 2; z += l * (s[2] + s[5]) / 2;
        }
      } else {
        for (int i = 0; i < p.points.size(); i++) {
          double[] q = (double[])p.points.get(i);
          w += 1; x += q[0]; y += q[1]; z += q[2];
        }
      }
    }
    // Null for an empty geometry, or when the total measure is 0.
    if (w == 0)
      return null;
    return new J3D_Geometry(3001, srid, x / w, y / w, z / w);
  }

  /**
   * Validates the geometry. Returns "TRUE", or the error number and message
   * followed by ";" and the context: the positions (1-based, 0 when not
   * applicable) of the point, edge, ring, polygon, composite surface, solid
   * and multi element where the error was found, each after a comma.
   */
  public String validate(boolean isGeodetic, double tolerance) throws Exception
  {
    int d = dims();
    if (elemInfo == null)
      return point == null ? error("13031: invalid gtype for a point object", null) : "TRUE";
    if (ordinates == null || ordinates.length % d != 0)
      return error("13355: SDO_ORDINATE_ARRAY not grouped by number of dimensions specified", null);
    if (elemInfo.length % 3 != 0)
      return error("13033: invalid data in the SDO_ELEM_INFO_ARRAY", null);
    for (int t = 0; t < elemInfo.length / 3; t++) {
      int off = elemInfo[3 * t];
      // Offsets are 1-based, start at a point and never decrease. With d 3, the valid offsets are
      // 1, 4, 7 and so on.
      if (off < 1 || off > ordinates.length || (off - 1) % d != 0
          || (t > 0 && off < elemInfo[3 * (t - 1)]))
        return error("13033: invalid data in the SDO_ELEM_INFO_ARRAY", null);
    }
    Node root;
    try {
      root = tree();
    } catch (DataException e) {
      return error(e.getMessage(), null);
    }
    return validateNode(root, tolerance);
  }

  private String validateNode(Node nd, double tol)
  {
    if (nd.kind == RING) {
      double[] r = nd.pts;
      int np = r.length / 3;
      int et = etype(expanded.elemInfo, nd.t) % 1000;
      boolean ring = et == 3 || et == 5;
      // A ring needs 3 points plus its closing point; a line needs 2.
      if (np < (ring ? 4 : 2))
        return error("13341: a line or ring has fewer points than required", nd);
      for (int i = 1; i < np; i++)
        if (dist(r, 3 * i, r, 3 * (i - 1)) <= tol)
          return error("13356: adjacent points in a geometry are redundant", nd, i + 1, 0);
      if (ring) {
        if (dist(r, 0, r, 3 * (np - 1)) > tol)
          return error("13348: polygon boundary is not closed", nd, np, 0);
        double[] n = newell(r);
        if (len(n) == 0)
          return error("54505: ring does not have an area", nd);
        for (int i = 0; i < np; i++)
          if (Math.abs(dot(sub(r, 3 * i, r, 0), n)) > tol)
            return error("54505: ring does not lie on a plane", nd, i + 1, 0);
      }
    }
    // Faces are checked before the closure of their shell, so errors in faces are reported first.
    for (int i = 0; i < nd.children.size(); i++) {
      String s = validateNode((Node)nd.children.get(i), tol);
      if (!s.equals("TRUE"))
        return s;
    }
    if (nd.kind == SHELL && nd.parent != null && nd.parent.kind == SOLID) {
      // every edge must be used once in each direction by the faces
      java.util.HashMap edges = new java.util.HashMap();
      ArrayList rings = new ArrayList();
      ringNodes(nd, rings);
      // Pass 0 counts the directed edges, pass 1 compares each with its reverse. An odd total
      // means a gap. An even total with unequal counts means wrong orientation: an edge used twice
      // in the same direction gives 2 and 0.
      for (int pass = 0; pass < 2; pass++)
        for (int k = 0; k < rings.size(); k++) {
          Node rn = (Node)rings.get(k);
          double[] r = rn.pts;
          for (int i = 0; i + 5 < r.length; i += 3) {
            String key = key(r, i, tol) + "|" + key(r, i + 3, tol);
            Integer c = (Integer)edges.get(key);
            if (pass == 0) {
              edges.put(key, Integer.valueOf(c == null ? 1 : c.intValue() + 1));
              continue;
            }
            Integer back = (Integer)edges.get(key(r, i + 3, tol) + "|" + key(r, i, tol));
            int cb = back == null ? 0 : back.intValue();
            if ((c.intValue() + cb) % 2 != 0)
              return error("54502: solid not closed", rn, 0, i / 3 + 1);
            if (c.intValue() != cb)
              return error("54503: incorrect orientation of the faces of a solid", rn, 0, i / 3 + 1);
          }
        }
      double v = shellMoments(nd)[0];
      // An outer shell must have a positive signed volume (faces counterclockwise seen from
      // outside), an inner shell a negative one.
      if ((v < 0) != nd.inner)
        return error("54503: incorrect orientation of the faces of a solid", nd);
    }
    return "TRUE";
  }

  private static String key(double[] r, int i, double tol)
  {
    // Rounds to multiples of tol: tol 0.005 turns x 1.234 into 247. A tolerance of 0 or below uses
    // 1e-9.
    double q = tol > 0 ? tol : 1e-9;
    return Math.round(r[i] / q) + "," + Math.round(r[i + 1] / q) + "," + Math.round(r[i + 2] / q);
  }

  private String error(String msg, Node nd)
  {
    return error(msg, nd, 0, 0);
  }

  /** The error text with its context: point, edge, ring, polygon, composite surface, solid, multi. */
  private String error(String msg, Node nd, int pointPos, int edgePos)
  {
    // Order: point, edge, ring, polygon, shell, solid, multi. Point 5 of ring 2 of a single
    // polygon gives "...;,5,0,2,1,0,0,0".
    int[] ctx = new int[7];
    ctx[0] = pointPos;
    ctx[1] = edgePos;
    for (Node c = nd; c != null; c = c.parent) {
      // The root counts as position 1.
      int pos = c.parent == null ? 1 : c.parent.children.indexOf(c) + 1;
      switch (c.kind) {
      case RING: ctx[2] = pos; break;
      case POLY: ctx[3] = pos; break;
      case SHELL: ctx[4] = pos; break;
      case SOLID: ctx[5] = pos; break;
      }
      // Walking upward, the last match wins, so this is the position of the topmost part under a
      // MULTI or CSOLID.
      if (c.parent != null && (c.parent.kind == MULTI || c.parent.kind == CSOLID))
        ctx[6] = pos;
    }
    StringBuffer sb = new StringBuffer(msg).append(';');
    for (int i = 0; i < ctx.length; i++)
      sb.append(',').append(ctx[i]);
    return sb.toString();
  }

  // ---------------------------------------------------------------- labels

  /** The element with the given label (see the class comment). */
  public J3D_Geometry getElementByLabel(String label) throws Exception
  {
    Node nd = tree();
    // Spaces around commas are allowed ("1, 3,1"). An empty or non-numeric part throws
    // NumberFormatException.
    String[] path = label.trim().split("\\s*,\\s*");
    for (int i = 0; i < path.length; i++) {
      int pos = Integer.parseInt(path[i]);
      if (pos < 1 || pos > nd.children.size())
        throw new DataException("54531: no element with label " + label);
      nd = (Node)nd.children.get(pos - 1);
    }
    return nodeGeometry(nd);
  }

  /**
   * The label of the first element of this geometry (depth first, larger
   * elements first) that has the same vertices as g within tolerance.
   */
  public String getLabelByElement(J3D_Geometry g, double tolerance) throws Exception
  {
    // Vertices are compared as sets within tolerance; order and repeats do not matter.
    ArrayList target = vertexList(g.tree());
    Node root = tree();
    String l = findLabel(root, "", target, tolerance);
    if (l == null)
      throw new DataException("54532: the element is not part of the geometry");
    return l;
  }

  private String findLabel(Node nd, String label, ArrayList target, double tol)
  {
    // A node is tried before its children, so the larger element wins; a match of the whole
    // geometry gives the label "".
    if (sameVertices(vertexList(nd), target, tol))
      return label;
    for (int i = 0; i < nd.children.size(); i++) {
      String l = findLabel((Node)nd.children.get(i),
                           label.length() == 0 ? String.valueOf(i + 1) : label + "," + (i + 1),
                           target, tol);
      if (l != null)
        return l;
    }
    return null;
  }

  /** The distinct vertices below a node. */
  private static ArrayList vertexList(Node nd)
  {
    ArrayList l = new ArrayList();
    addVertices(nd, l);
    return l;
  }

  private static void addVertices(Node nd, ArrayList l)
  {
    // Rings and points return their own points, so their edges are not visited.
    if (nd.pts != null && nd.kind != EDGE) {
      for (int i = 0; i + 2 < nd.pts.length; i += 3)
        l.add(new double[] { nd.pts[i], nd.pts[i + 1], nd.pts[i + 2] });
      return;
    }
    if (nd.kind == EDGE) {
      l.add(new double[] { nd.pts[0], nd.pts[1], nd.pts[2] });
      l.add(new double[] { nd.pts[3], nd.pts[4], nd.pts[5] });
      return;
    }
    for (int i = 0; i < nd.children.size(); i++)
      addVertices((Node)nd.children.get(i), l);
  }

  private static boolean sameVertices(ArrayList a, ArrayList b, double tol)
  {
    // An empty vertex list never matches.
    return !a.isEmpty() && covers(a, b, tol) && covers(b, a, tol);
  }

  private static boolean covers(ArrayList a, ArrayList b, double tol)
  {
    for (int i = 0; i < b.size(); i++) {
      boolean found = false;
      for (int j = 0; j < a.size() && !found; j++)
        found = dist((double[])a.get(j), 0, (double[])b.get(i), 0) <= tol;
      if (!found)
        return false;
    }
    return true;
  }

  // ------------------------------------------------------------- extrusion

  /**
   * Extrudes a 2D polygon (or multipolygon) into a solid (multi-solid)
   * between groundHeight and height.
   * @param orientation  0 to orient the rings as a solid needs (exterior
   *                     counterclockwise seen from above); otherwise the
   *                     rings are taken as given
   */
  public static JGeometry extrusion(JGeometry geom, double height, double groundHeight,
                                    Connection conn, double tolerance, int orientation)
    throws Exception
  {
    return extrusion(geom, new double[] { height }, new double[] { groundHeight },
                     conn, tolerance, orientation);
  }

  /**
   * Extrudes a 2D polygon (or multipolygon) into a solid (multi-solid); the
   * top and ground heights are given for each vertex of the polygon's rings
   * (in ordinate order, closing points included), or once for all.
   */
  public static JGeometry extrusion(JGeometry geom, double[] heights, double[] groundHeights,
                                    Connection conn, double tolerance, int orientation)
    throws Exception
  {
    if (geom == null)
      throw new DataException("13032: invalid NULL SDO_GEOMETRY object");
    int type = geom.getType();
    if ((type != GTYPE_POLYGON && type != GTYPE_MULTIPOLYGON) || geom.elemInfo == null)
      throw new DataException("54552: extrusion needs a polygon or multipolygon");
    int d = geom.dims();
    int nv = geom.ordinates.length / d;
    // Either one height for all, or one for each vertex of the whole geometry (all ordinates
    // divided by d).
    if ((heights.length != 1 && heights.length != nv)
        || (groundHeights.length != 1 && groundHeights.length != nv))
      throw new DataException("54553: the number of heights does not match the number of vertices");
    IntList ei = new IntList();
    DoubleList o = new DoubleList();
    int n = geom.elemInfo.length / 3, solids = 0;
    for (int t = 0; t < n; ) {
      int end = topElementEnd(geom.elemInfo, t);
      if (etype(geom.elemInfo, t) % 1000 != 3 && etype(geom.elemInfo, t) % 1000 != 5)
        throw new DataException("54552: extrusion needs a polygon or multipolygon");
      ArrayList bottom = new ArrayList(), top = new ArrayList();
      ArrayList walls = new ArrayList();
      for (int k = t; k < end; k = elementEnd(geom.elemInfo, k)) {
        boolean exterior = etype(geom.elemInfo, k) / 1000 == 1;
        double[] r = geom.linearize(k);
        // The index of the ring's first vertex in the whole geometry: offset 13 in 2D gives vertex
        // 6.
        int first = (geom.elemInfo[3 * k] - 1) / d;
        boolean perVertex = (heights.length > 1 || groundHeights.length > 1);
        // Per-vertex heights are indexed by the stored ordinates, so the linearized ring must have
        // exactly those ordinates.
        if (perVertex && r.length != geom.elementOrdinates(k))
          throw new DataException("54553: per vertex heights need straight rings");
        int np = r.length / d;
        double[] lo = new double[np * 3], hi = new double[np * 3];
        for (int i = 0; i < np; i++) {
          double g = groundHeights[groundHeights.length == 1 ? 0 : first + i];
          double h = heights[heights.length == 1 ? 0 : first + i];
          // The top must be above the ground by more than tolerance at every vertex.
          if (h - g <= tolerance)
            throw new DataException("54554: the height must be above the ground height");
          lo[3 * i] = hi[3 * i] = r[i * d];
          lo[3 * i + 1] = hi[3 * i + 1] = r[i * d + 1];
          lo[3 * i + 2] = g;
          hi[3 * i + 2] = h;
        }
        // Reverses exterior rings that run clockwise and interior rings that run counterclockwise,
        // seen from above.
        if (orientation == 0 && (signedArea(r, d) < 0) == exterior) {
          lo = reverse(lo, 3);
          hi = reverse(hi, 3);
        }
        // The bottom is reversed to face down and the top faces up. For a counterclockwise ring,
        // wall lo_i, lo_i+1, hi_i+1, hi_i faces outward; walls of a clockwise hole face into the
        // hole.
        bottom.add(reverse(lo, 3));
        top.add(hi);
        // A closed ring of np points gives np - 1 walls.
        for (int i = 0; i + 1 < np; i++)
          walls.add(new double[] { lo[3 * i], lo[3 * i + 1], lo[3 * i + 2],
                                   lo[3 * i + 3], lo[3 * i + 4], lo[3 * i + 5],
                                   hi[3 * i + 3], hi[3 * i + 4], hi[3 * i + 5],
                                   hi[3 * i], hi[3 * i + 1], hi[3 * i + 2],
                                   lo[3 * i], lo[3 * i + 1], lo[3 * i + 2] });
      }
      ei.add(o.size() + 1, 1007, 1);
      // The interpretation of the shell is its face count: bottom, top and every wall of every
      // ring.
      ei.add(o.size() + 1, 1006, 2 + walls.size());
      addFace(bottom, ei, o);
      addFace(top, ei, o);
      for (int i = 0; i < walls.size(); i++) {
        ArrayList w = new ArrayList();
        w.add(walls.get(i));
        addFace(w, ei, o);
      }
      solids++;
      t = end;
    }
    // 3008 is a solid, 3009 a multi-solid.
    return new J3D_Geometry(solids > 1 ? 3009 : 3008, geom.srid, ei.toArray(), o.toArray());
  }

  private static void addFace(ArrayList rings, IntList ei, DoubleList o)
  {
    for (int i = 0; i < rings.size(); i++) {
      // The first ring of a face is its exterior; the others are holes.
      ei.add(o.size() + 1, i == 0 ? 1003 : 2003, 1);
      o.addPoints((double[])rings.get(i), 3, 0);
    }
  }

  /** The signed area of a ring in x and y (positive when counterclockwise). */
  static double signedArea(double[] r, int d)
  {
    double a = 0;
    for (int i = 0; i + d < r.length; i += d)
      a += r[i] * r[i + d + 1] - r[i + d] * r[i + 1];
    return a / 2;
  }
}
