package oracle.spatial.geocoder.server;

/**
 * A region (state, province): the admin area at the profile's region level.
 */
public class Region extends AdminArea {
    public Region(CountryProfile profile, String name) {
        areaName = name;
        adminLevel = profile.getRegionLevel();
        countryCode2 = profile.getCountryCode2();
    }

    public boolean isRegion() {
        return true;
    }
}
