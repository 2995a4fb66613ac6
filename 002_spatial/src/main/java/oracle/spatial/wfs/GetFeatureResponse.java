package oracle.spatial.wfs;

import java.util.ArrayList;

import oracle.xml.parser.v2.XMLElement;

/**
 * The answer of a GetFeature (or GetFeatureWithLock) request before the
 * collection element is written: the feature member elements (built in the
 * response's own document), the bounding box of all features with its SRS and
 * dimensions, the name of the feature collection element of the feature type
 * (null for wfs:FeatureCollection), whether the features are GML 3, and for
 * GetFeatureWithLock the lock id and lock elements.
 */
public class GetFeatureResponse extends LockingResponse
{
    /**
     * Feature members in the order they were added.
     */
    ArrayList queryResults = new ArrayList();

    // minimum values of all dimensions, then the maximum values
    double[] bbox = null;
    /**
     * False until the first usable MBR arrives; until then bbox is null and dimensions keeps its
     * default of 2.
     */
    boolean updatedBBox = false;
    int dimensions = 2;
    String srid = null;
    String srsNS = null;

    String featureCollectionNS = null;
    String featureCollectionName = null;
    boolean gml3 = false;

    /** Adds a feature member element (built in getXMLDocument()). */
    public void addQueryResult(XMLElement featureMember) { queryResults.add(featureMember); }
    public ArrayList getQueryResults() { return this.queryResults; }

    /**
     * Widens the bounding box by an MBR given as the minimum values of all
     * dimensions followed by the maximum values.
     */
    public void updateBBox(double[] mbr, int dims)
    {
        // A null or short MBR is ignored; for example, dims 2 needs at least 4 values.
        if (mbr == null || mbr.length < 2 * dims)
            return;
        // The first MBR sets the box and fixes dimensions for all later calls.
        if (!updatedBBox)
        {
            bbox = new double[2 * dims];
            System.arraycopy(mbr, 0, bbox, 0, 2 * dims);
            dimensions = dims;
            updatedBBox = true;
            return;
        }
        // Only the dimensions both share are widened. For example, with a 3-dimension box and a
        // 2-dimension MBR, i runs 0..1: mins bbox[0..1] come from mbr[0..1], maxes bbox[3..4] from
        // mbr[2..3].
        int d = Math.min(dims, dimensions);
        for (int i = 0; i < d; i++)
        {
            bbox[i] = Math.min(bbox[i], mbr[i]);
            bbox[dimensions + i] = Math.max(bbox[dimensions + i], mbr[dims + i]);
        }
    }

    /**
     * Returns the array itself, which is null before any update.
     */
    public double[] getBBox() { return this.bbox; }
    public boolean hasUpdatedBBox() { return this.updatedBBox; }
    public int getDimensions() { return this.dimensions; }

    public void setSRID(String srid) { this.srid = srid; }
    public String getSRID() { return this.srid; }
    public void setSRSNS(String srsNS) { this.srsNS = srsNS; }
    public String getSRSNS() { return this.srsNS; }

    public void setFeatureCollection(String ns, String name)
    {
        this.featureCollectionNS = ns;
        this.featureCollectionName = name;
    }
    public String getFeatureCollectionNS() { return this.featureCollectionNS; }
    public String getFeatureCollectionName() { return this.featureCollectionName; }

    public void setGML3(boolean gml3) { this.gml3 = gml3; }
    public boolean isGML3() { return this.gml3; }
}
