package oracle.spatial.ws;

/**
 * Geometry metadata of a spatial column (the USER_SDO_GEOM_METADATA entry):
 * per dimension its name, bounds and tolerance; the SRID, the SRS namespace
 * and alias of the WFS, and the dimension of the spatial index.
 */
public class GeomMetaInfo
{
  /**
   * The four per-dimension arrays all have the constructor's length; an index outside it throws
   * ArrayIndexOutOfBoundsException.
   */
  String[] dimNames;
  double[] lb;
  double[] ub;
  double[] tolerance;
  /**
   * 0 until setSRID.
   */
  int srid = 0;
  String srsNS = null;
  String srsNSAlias = null;
  /**
   * Independent of the number of dimensions; it stays 2 unless set, even for a 3-dimension column.
   */
  int spatialIndexDimension = 2;

  /** Two dimensions. */
  public GeomMetaInfo()
  {
    this(2);
  }

  public GeomMetaInfo(int numOfDimensions)
  {
    dimNames = new String[numOfDimensions];
    lb = new double[numOfDimensions];
    ub = new double[numOfDimensions];
    tolerance = new double[numOfDimensions];
  }

  public int getNumOfDimensions()
  {
    return dimNames.length;
  }

  public void setDimName(int i, String name) { dimNames[i] = name; }
  public String getDimName(int i) { return dimNames[i]; }
  public void setLB(int i, double v) { lb[i] = v; }
  public double getLB(int i) { return lb[i]; }
  public void setUB(int i, double v) { ub[i] = v; }
  public double getUB(int i) { return ub[i]; }
  public void setTolerance(int i, double v) { tolerance[i] = v; }
  public double getTolerance(int i) { return tolerance[i]; }
  public void setSRID(int srid) { this.srid = srid; }
  public int getSRID() { return srid; }
  public void setSRSNS(String srsNS) { this.srsNS = srsNS; }
  public String getSRSNS() { return srsNS; }
  public void setSRSNSAlias(String alias) { this.srsNSAlias = alias; }
  public String getSRSNSAlias() { return srsNSAlias; }
  public void setSpatialIndexDimension(int d) { spatialIndexDimension = d; }
  public int getSpatialIndexDimension() { return spatialIndexDimension; }
}
