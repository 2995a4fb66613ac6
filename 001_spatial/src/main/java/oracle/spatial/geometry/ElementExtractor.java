package oracle.spatial.geometry;

import java.util.ArrayList;

/**
 * Walks the elements of a 3D geometry one by one.
 * <p>
 * Without a level, the elements are the members of a multi geometry or
 * collection, the polygons of a composite surface or the solids of a
 * composite solid; any other geometry is its own single element.
 * With a level, the elements are all parts of the geometry at that level:
 * 2 the simple solids, 1 the surfaces (the shells of solids; polygons and
 * composite surfaces outside solids), 0 the rings of polygons. Optimized
 * boxes and rectangles are written out with all their vertices.
 * <p>
 * {@link #nextElement} reports through its argument whether the element is
 * an outer (1) or an inner (2) one: an interior ring, an inner shell, or a
 * part of an inner shell.
 */
public class ElementExtractor
{
  private J3D_Geometry geom;
  private ArrayList elements = new ArrayList();
  private int next;

  /** Extracts the top elements of geom. */
  public ElementExtractor(J3D_Geometry geom) throws Exception
  {
    this.geom = geom;
    J3D_Geometry.Node root = geom.tree();
    int kind = root.kind;
    // A shell without a parent is a composite surface that is the whole geometry, so its polygons
    // are the elements; a shell inside a solid stays part of the solid.
    if (kind == J3D_Geometry.MULTI || kind == J3D_Geometry.CSOLID
        || (kind == J3D_Geometry.SHELL && root.parent == null))
      elements.addAll(root.children);
    else
      elements.add(root);
  }

  /**
   * Extracts the parts of geom at a level.
   * @param startElement  the number of elements to skip
   * @param level         2 solids, 1 surfaces, 0 rings
   * @param dimensions    the number of dimensions of the geometry (3)
   */
  public ElementExtractor(J3D_Geometry geom, int startElement, int level, int dimensions)
    throws Exception
  {
    this(geom, startElement, level, dimensions, false);
  }

  /**
   * Extracts the parts of geom at a level.
   * @param keepOptimized  ignored: optimized boxes and rectangles are always
   *                       written out with their vertices
   */
  public ElementExtractor(J3D_Geometry geom, int startElement, int level, int dimensions,
                          boolean keepOptimized) throws Exception
  {
    // The message begins with its error number, as DataException messages do.
    if (dimensions != 3)
      throw new DataException("54509: element extraction needs 3 dimensions");
    this.geom = geom;
    collect(geom.tree(), level, false);
    // A negative start counts as 0; a start past the last element makes nextElement return null at
    // once.
    next = Math.max(0, startElement);
  }

  private void collect(J3D_Geometry.Node nd, int level, boolean inSurface)
  {
    boolean take;
    switch (level) {
    case 2:
      take = nd.kind == J3D_Geometry.SOLID;
      break;
    case 1:
      // A node that is taken is not searched further, so the polygons of a shell are never listed
      // apart from the shell.
      take = nd.kind == J3D_Geometry.SHELL || (nd.kind == J3D_Geometry.POLY && !inSurface);
      break;
    default:
      // Any level other than 1 or 2 is treated as 0; rings of lines (element types 2 and 4) are
      // not taken.
      take = nd.kind == J3D_Geometry.RING && nd.parent != null && nd.parent.kind == J3D_Geometry.POLY;
    }
    if (take) {
      elements.add(nd);
      return;
    }
    for (int i = 0; i < nd.children.size(); i++)
      collect((J3D_Geometry.Node)nd.children.get(i), level,
              inSurface || nd.kind == J3D_Geometry.SHELL);
  }

  /**
   * The next element, or null when there is none.
   * @param flag  set to 1 for an outer and 2 for an inner element
   */
  public J3D_Geometry nextElement(int[] flag) throws Exception
  {
    if (next >= elements.size())
      return null;
    J3D_Geometry.Node nd = (J3D_Geometry.Node)elements.get(next++);
    if (flag != null && flag.length > 0)
      flag[0] = nd.inner ? 2 : 1;
    return geom.nodeGeometry(nd);
  }
}
