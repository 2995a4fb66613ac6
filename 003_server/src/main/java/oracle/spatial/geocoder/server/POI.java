package oracle.spatial.geocoder.server;

import oracle.spatial.geocoder.common.GeocoderAddress;

/**
 * A point of interest found by name, with its address and its location on a road segment.
 */
public class POI {
    long poiId;
    String name;
    String houseNumber;
    String streetName;
    String postalCode;
    String countryCode;
    long settlementId;
    long municipalityId;
    double longitude;
    double latitude;
    long segmentId;
    double percent;
    char side = 'L';
    int dca;
    AdminArea area;

    StringBuffer matchVector = null;
    int matchCode = 0;
    int matchScore = 0;

    /**
     * Compares with the input: name ('N', exact or only similar), built-up area ('B', area null
     * when the input names none) and postal code ('P'); the street parts count as matched.
     * The score is the name similarity plus 200 for the area and 100 for the postal code.
     */
    void setMatch(String inputName, String inputPostalCode, AdminArea inputArea) {
        matchVector = new StringBuffer("???????????281C??");
        matchVector.setCharAt(4, '#');
        matchVector.setCharAt(5, 'E');
        matchVector.setCharAt(7, 'U');
        matchVector.setCharAt(8, 'T');
        int similarity = Road.editDistance(name, inputName, true);
        if (similarity == 100)
            matchVector.setCharAt(6, 'N');
        if (inputArea == null ||
            (!inputArea.isPostalCodeArea && (inputArea.areaId == settlementId ||
                                             inputArea.areaId == municipalityId)))
            matchVector.setCharAt(10, 'B');
        if (Road.stringsAreEqual(inputPostalCode, null) || Road.stringsAreEqual(inputPostalCode, postalCode))
            matchVector.setCharAt(15, 'P');
        matchCode = Road.getMatchCode(matchVector);
        matchScore = similarity * 4 + (matchVector.charAt(10) == 'B' ? 200 : 0) +
            (matchVector.charAt(15) == 'P' ? 100 : 0);
    }

    public GeocoderAddress toAddress(CountryProfile profile, GeocoderAddress address) {
        GeocoderAddress r = new GeocoderAddress();
        r.id = address.id;
        r.matchMode = address.matchMode;
        r.name = name;
        r.houseNumber = houseNumber;
        r.street = streetName;
        Road.setAreaNames(profile, area, r);
        r.country = countryCode;
        r.postalCode = postalCode;
        r.fullPostalCode = postalCode;
        r.coordinates = new double[] { longitude, latitude };
        r.edgeId = segmentId;
        r.percent = percent;
        r.side = side;
        r.dca = dca;
        r.matchCode = matchCode;
        r.errorMessage = matchVector;
        r.srid = profile.getSridInt();
        r.setInputVector(address.getInputVector());
        return r;
    }
}
