package oracle.spatial.router.engine;

/**
 * Minimum Bounding Rectangle class
 */
public class MBR
{
  // Corners of the MBR.
  private float min_x, max_x, min_y, max_y;
  
  /**
   * Takes the arguments in the order min_x, max_x, min_y, max_y, not min_x, min_y, max_x, max_y.
   */
  public MBR(float min_x, float max_x, float min_y, float max_y)
  {
    this.min_x = min_x;
    this.max_x = max_x;
    this.min_y = min_y;
    this.max_y = max_y;
  }
  
  // Get corners of the MBR
  public float getMinX() { return min_x; }
  public float getMaxX() { return max_x; }
  public float getMinY() { return min_y; }
  public float getMaxY() { return max_y; }
  
  /**
   * Extend MBR to also contain point with coords (x, y).
   */
  public void extend(float x, float y)
  {
    // Growing the rectangle corner by corner keeps min <= max, provided it already held before the
    // call.
    min_x = Math.min(min_x, x);
    max_x = Math.max(max_x, x);
    min_y = Math.min(min_y, y);
    max_y = Math.max(max_y, y);
  }

  /**
   * Zooms MBR about its center: total height and total width are multiplied
   * by factor (a factor in (0, 1) shrinks the MBR).
   * If factor is less or equal 0, no action is taken.
   */
  public void zoom(float factor)
  {
    if(factor <= 0.0f)
      return;
    float width = max_x - min_x;
    float height = max_y - min_y;
    // The factor is split evenly between the two sides. For example, width 10 and factor 3 give
    // mult 1, so each side moves out by 10 and the new width is 30. A factor of 0.5 gives mult
    // -0.25, and the width becomes 5.
    float mult = (factor-1.0f) / 2.0f;
    min_x -= mult*width;
    max_x += mult*width;
    min_y -= mult*height;
    max_y += mult*height;
  }
  
  /**
   * Is point with coords (x, y) inside MBR ?
   */
  public boolean containsPoint(float x, float y)
  {
    // The bounds are inclusive, so a point on an edge or corner counts as inside. Any NaN
    // coordinate gives false.
    return min_x <= x && x <= max_x && min_y <= y && y <= max_y;
  }
  
  public String toString()
  {
    return "MBR(min_x=" + min_x + ", max_x=" + max_x + ", min_y=" + min_y + ", max_y=" + max_y + ")";
  }
}
