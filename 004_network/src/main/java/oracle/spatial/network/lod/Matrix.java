/*
 * Fixed-size two-dimensional grid of values of one element type, stored as Object rows and cast
 * back on read.
 */
package oracle.spatial.network.lod;

/**
 * Class to represent a simple Matrix type
 * 
 */
public class Matrix<E>
{
  private Object [][] elements;
  private int rows = 0;
  private int cols = 0;
  
  public Matrix(int rows, int cols)
  {
    this.elements = new Object[rows][cols];
    this.rows = rows;
    this.cols = cols;
  }
  
  public int getColumnDimension()
  {
    return this.cols;
  }
  
  public int getRowDimension()
  {
    return this.rows;
  }
  
  /**
   * Returns null for a row or column at or past the dimensions, and set ignores such writes; the
   * cast is unchecked, so a wrong element type surfaces at the caller.
   */
  public E get(int row, int col)
  {
    if (row<this.rows && col<this.cols)
      return (E)this.elements[row][col];    
    return null;
  }
  
  public void set(int row, int col, E value)
  {
    if (row<this.rows && col<this.cols)
      this.elements[row][col]=value;      
  }
  
}
