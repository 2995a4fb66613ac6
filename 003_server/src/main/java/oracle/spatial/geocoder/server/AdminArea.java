/*
 * Holds one administrative area's identity, names, seven ancestor ids, center point, linked road
 * segment, postal code, country and dca value, and turns it into a GeocoderAddress answering a
 * request. Fields are filled by the full constructor followed by setParentAreaIds and setCenter,
 * or copied wholesale from another instance by copyFromArea. In this class the three is* tests
 * return false and resolve returns null. toAddress consults isSettlement and isMunicipality, so an
 * override of either changes how a match is flagged.
 */
package oracle.spatial.geocoder.server;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;

public class AdminArea {
    /**
     * Stays -1 unless the full constructor or copyFromArea assigns it.
     */
    long areaId = -1;
    String areaName;
    String realName = null;
    String languageCode;

    int adminLevel;
    long level1AreaId;
    long level2AreaId;
    long level3AreaId;
    long level4AreaId;
    long level5AreaId;
    long level6AreaId;
    long level7AreaId;

    double centerLongitude;
    double centerLatitude;

    long   roadSegmentId;
    String postalCode;
    String countryCode2;
    int dca = -1;

    boolean isPostalCodeArea = false;

    public AdminArea() {}

    public AdminArea(long id, String name, String realName, String langCode,
                     int level, long roadId, String postal, String country,
                     int dcaNum) {
        this.areaId = id;
        this.areaName = name;
        this.realName = realName;
        this.languageCode = langCode;
        this.adminLevel = level;
        this.roadSegmentId = roadId;
        this.postalCode = postal;
        this.countryCode2 = country;
        this.dca = dcaNum;
    }

    public void setParentAreaIds(long level1, long level2, long level3, long level4, long level5,
                                 long level6, long level7) {
        this.level1AreaId = level1;
        this.level2AreaId = level2;
        this.level3AreaId = level3;
        this.level4AreaId = level4;
        this.level5AreaId = level5;
        this.level6AreaId = level6;
        this.level7AreaId = level7;
    }

    public void setCenter(double x, double y) {
        this.centerLongitude = x;
        this.centerLatitude = y;
    }

    public long getAreaId() {
        return areaId;
    }

    public int getDca() {
        return dca;
    }

    public String getCountryCode2() {
        return countryCode2;
    }

    public String getLangCode() {
        return languageCode;
    }

    public String getName() {
        return areaName;
    }

    /**
     * Falls back to areaName when no separate real name was given, so callers get a name whenever
     * areaName is set.
     */
    public String getRealName() {
        if (this.realName == null) return areaName;
        return this.realName;
    }

    public int getAdminLevel() {
        return adminLevel;
    }

    /**
     * Accepts levels 1 to 7. Any other level, including 0, returns 0 rather than throwing, and
     * levels never passed to setParentAreaIds also read as 0.
     */
    public long getParentAreaId(int level) {
        switch (level) {
            case 1:
                return level1AreaId;
            case 2:
                return level2AreaId;
            case 3:
                return level3AreaId;
            case 4:
                return level4AreaId;
            case 5:
                return level5AreaId;
            case 6:
                return level6AreaId;
            case 7:
                return level7AreaId;
            default:
                return 0;
        }
    }

    /**
     * Copies every field except isPostalCodeArea, which keeps this object's own value. String
     * fields end up referring to the same String instances.
     */
    public void copyFromArea(AdminArea area) {
        this.areaId = area.areaId;
        this.areaName = area.areaName;
        this.realName = area.realName;
        this.languageCode = area.languageCode;
        this.adminLevel = area.adminLevel;

        this.level1AreaId = area.level1AreaId;
        this.level2AreaId = area.level2AreaId;
        this.level3AreaId = area.level3AreaId;
        this.level4AreaId = area.level4AreaId;
        this.level5AreaId = area.level5AreaId;
        this.level6AreaId = area.level6AreaId;
        this.level7AreaId = area.level7AreaId;

        this.centerLongitude = area.centerLongitude;
        this.centerLatitude = area.centerLatitude;

        this.roadSegmentId = area.roadSegmentId;
        this.postalCode = area.postalCode;
        this.countryCode2 = area.countryCode2;
        this.dca = area.dca;
    }

    public boolean isRegion() {
        return false;
    }

    public boolean isMunicipality() {
        return false;
    }

    public boolean isSettlement() {
        return false;
    }

    public ArrayList resolve() {
        return null;
    }

    /**
     * Builds a fresh address, taking id and matchMode from the request. order1 takes the realName
     * field as it is rather than the getRealName fallback, and side is always 'L'.
     */
    public GeocoderAddress toAddress(CountryProfile country, GeocoderAddress originalAddress) {
        GeocoderAddress result = new GeocoderAddress();
        result.id = originalAddress.id;
        result.order1 = realName;
        result.postalCode = postalCode;
        result.coordinates = new double[2];
        result.coordinates[0] = centerLongitude;
        result.coordinates[1] = centerLatitude;
        result.edgeId = roadSegmentId;
        result.country = countryCode2;
        result.matchMode = originalAddress.matchMode;
        result.dca = dca;
        result.side = 'L';

        // Position 10 becomes 'B' when this area is a built-up area (found by the request's) or
        // the request names none. Position 15 becomes 'P' only when the request had an empty
        // postal code or one equal to this area's.
        result.errorMessage = new StringBuffer("???????????281C??");
        // && binds tighter than ||, so this reads as isSettlement || isMunicipality || (all three
        // request fields empty). In this class both methods return false, so only the all-empty
        // case applies unless they are overridden.
        if (isSettlement() || isMunicipality() || Road.stringsAreEqual(originalAddress.settlement, "") &&
            Road.stringsAreEqual(originalAddress.municipality, "") &&
            Road.stringsAreEqual(originalAddress.builtUpArea, ""))
            result.errorMessage.setCharAt(10, 'B');

        if (Road.stringsAreEqual(originalAddress.postalCode, "") ||
            Road.stringsAreEqual(postalCode, originalAddress.postalCode)) {
            result.errorMessage.setCharAt(15, 'P');
        }

        // The match code is derived from the finished buffer, so both setCharAt steps must run
        // before this call.
        result.matchCode = Road.getMatchCode(result.errorMessage);
        // getSridInt yields 0 when the profile's srid does not parse as an integer.
        result.srid = country.getSridInt();

        return result;
    }

}
