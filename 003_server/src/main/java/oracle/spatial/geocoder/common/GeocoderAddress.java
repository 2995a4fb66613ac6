package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * An address as the geocoding server reads and writes it: the input parts (formatted fields or
 * unformatted lines), the parts the parser fills, and the result of a match (location, edge,
 * percent, side, match code and match vector).
 */
public class GeocoderAddress implements Serializable, Cloneable {
    public long id = 0;
    /** place or POI name */
    public String name = null;
    public String houseNumber = null;
    public String street = null;
    public String baseName = null;
    public String streetType = null;
    public boolean streetTypeBefore = false;
    public boolean streetTypeAttached = false;
    public String streetPrefix = null;
    public String streetSuffix = null;
    public String fullStreetPrefix = null;
    public String fullStreetSuffix = null;

    /** alternative reading of the street, tried when the first finds nothing */
    public String altStreet = null;
    public String altBaseName = null;
    public String altStreetType = null;
    public boolean altStreetTypeBefore = false;
    public boolean altStreetTypeAttached = false;
    public String altStreetPrefix = null;
    public String altStreetSuffix = null;

    /** the second street of an intersection */
    public String intersectStreet = null;

    public String settlement = null;
    public String municipality = null;
    public String builtUpArea = null;
    public String subArea = null;
    /** the region (state, province) */
    public String order1 = null;
    public String country = null;
    public String postalCode = null;
    public String postalAddonCode = null;
    public String fullPostalCode = null;

    /** the lines of an unformatted address; null for a formatted one */
    public String[] unformattedAddressLines = null;
    /** 0: the house number comes before the street name, 1: after it */
    public int addressFormat = 0;

    public MatchMode matchMode = null;
    public int nMultiMatch = 1;

    /** longitude, latitude and optionally the srid; set on input for a reverse geocode */
    public double[] coordinates = null;
    public int srid = 0;
    public long edgeId = 0;
    public double percent = 0;
    public char side = 'L';
    public int dca = 0;
    public int matchCode = 0;
    public StringBuffer errorMessage = null;
    private String inputVector = null;

    public boolean isUnformatted() {
        return unformattedAddressLines != null;
    }

    /**
     * True when neither a street, a place name, an area, a postal code nor an unformatted line
     * is given.
     */
    public boolean isEmpty() {
        // Whitespace-only values count as blank. House number, country, intersectStreet or
        // coordinates alone leave the address empty.
        if (unformattedAddressLines != null) {
            for (int i = 0; i < unformattedAddressLines.length; i++)
                if (!blank(unformattedAddressLines[i]))
                    return false;
        }
        return blank(street) && blank(baseName) && blank(name) && blank(settlement) &&
            blank(municipality) && blank(builtUpArea) && blank(order1) && blank(postalCode);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getRegion() {
        return order1;
    }

    public String getInputVector() {
        return inputVector;
    }

    public void setInputVector(String v) {
        inputVector = v;
    }

    /**
     * A copy whose street is the alternative reading (altStreet, altBaseName, ...).
     */
    public GeocoderAddress getAlternativeAddress() {
        // There are no alternative full prefix and suffix fields, so the full fields take the
        // short alternative values. The alternative fields are cleared, so the copy has no further
        // alternative.
        GeocoderAddress a = copy();
        a.street = altStreet;
        a.baseName = altBaseName;
        a.streetType = altStreetType;
        a.streetTypeBefore = altStreetTypeBefore;
        a.streetTypeAttached = altStreetTypeAttached;
        a.streetPrefix = altStreetPrefix;
        a.streetSuffix = altStreetSuffix;
        a.fullStreetPrefix = altStreetPrefix;
        a.fullStreetSuffix = altStreetSuffix;
        a.altStreet = null;
        a.altBaseName = null;
        a.altStreetType = null;
        a.altStreetPrefix = null;
        a.altStreetSuffix = null;
        return a;
    }

    /**
     * This is a shallow clone. Only the address-line array is copied. coordinates, matchMode and
     * the errorMessage buffer stay shared with the original, so appending to the copy's
     * errorMessage changes both.
     */
    public GeocoderAddress copy() {
        try {
            GeocoderAddress a = (GeocoderAddress) super.clone();
            if (unformattedAddressLines != null)
                a.unformattedAddressLines = (String[]) unformattedAddressLines.clone();
            return a;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so clone does not throw here. The catch only
            // satisfies the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The address as the router and other clients see it. A no-match (match code 0 or 100)
     * is not matched.
     */
    public oracle.spatial.geocoder.client.GeocoderAddress toClientGeocoderAddress() {
        oracle.spatial.geocoder.client.GeocoderAddress c =
            new oracle.spatial.geocoder.client.GeocoderAddress();
        c.setId(id);
        c.name = name;
        c.houseNumber = houseNumber;
        c.street = street;
        // Uses builtUpArea when no settlement was set.
        c.settlement = settlement != null ? settlement : builtUpArea;
        c.municipality = municipality;
        c.order1 = order1;
        c.country = country;
        c.postalCode = postalCode;
        // The line and coordinate arrays are shared with the client address, not copied.
        c.unformattedAddressLines = unformattedAddressLines;
        c.coordinates = coordinates;
        c.srid = srid;
        c.setEdgeId(edgeId);
        c.setPercent(percent);
        c.setSide(side);
        c.matchCode = matchCode;
        // The buffer's current text is taken. Later appends do not reach the client address.
        c.errorMessage = errorMessage == null ? null : errorMessage.toString();
        if (matchMode != null)
            c.setMatchMode(matchMode.name);
        return c;
    }
}
