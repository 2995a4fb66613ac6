package oracle.spatial.geocoder.server;

/**
 * A settlement (town, district): the admin area at the profile's settlement level, with the
 * names of its municipality and region.
 */
public class Settlement extends AdminArea {
    String municipalityName = null;
    String regionName = null;

    public Settlement(CountryProfile profile, String name, String municipalityName,
                      String regionName) {
        areaName = name;
        this.municipalityName = municipalityName;
        this.regionName = regionName;
        adminLevel = profile.getSettlementLevel();
        countryCode2 = profile.getCountryCode2();
    }

    public boolean isSettlement() {
        return true;
    }
}
