package oracle.spatial.geocoder.client;

import java.io.Serializable;

/**
 * An address as clients of the geocoder (the route server) hold it: the input address, and after
 * geocoding its location, edge id, percent along the edge, side and match code.
 */
public class GeocoderAddress implements Serializable {
    /**
     * The id ties a result to its input. Batch results carry it back, also on an unmatched entry.
     */
    private long id = 0;
    public String name = null;
    public String houseNumber = null;
    public String street = null;
    public String settlement = null;
    public String municipality = null;
    public String order1 = null;
    public String country = null;
    public String postalCode = null;
    public String[] unformattedAddressLines = null;
    public double[] coordinates = null;
    public int srid = 0;
    private long edgeId = 0;
    private double percent = 0;
    /**
     * Side, edge id and percent hold defaults until geocoded. Check isMatched before using them.
     */
    private char side = 'L';
    public int matchCode = 0;
    public String errorMessage = null;
    /**
     * null names no mode. ThinClientGeocoder then leaves the server address's MatchMode unset.
     */
    private String matchMode = null;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getEdgeId() { return edgeId; }
    public void setEdgeId(long edgeId) { this.edgeId = edgeId; }
    public double getPercent() { return percent; }
    public void setPercent(double percent) { this.percent = percent; }
    public char getSide() { return side; }
    public void setSide(char side) { this.side = side; }
    public double[] getCoordinates() { return coordinates; }
    public String getHouseNumber() { return houseNumber; }
    public String getStreet() { return street; }
    public String getSettlement() { return settlement; }
    public String getOrder1() { return order1; }
    public String getCountry() { return country; }
    public String getPostalCode() { return postalCode; }
    public String getMatchMode() { return matchMode; }

    /**
     * Names the match mode the geocoder uses for this address (EXACT ... RELAX_ALL, DEFAULT).
     */
    public void setMatchMode(String matchMode) {
        this.matchMode = matchMode;
    }

    /**
     * True when the geocoder found the address: match codes 1 to 99. 0 is an address not
     * geocoded, 100 the geocoder's no-match.
     */
    public boolean isMatched() {
        // Both bounds are exclusive. 0 and 100 both count as unmatched.
        return matchCode > 0 && matchCode < 100;
    }
}
