package oracle.spatial.geocoder.server;

/**
 * A municipality (city): the admin area at the profile's municipality level, with the name of
 * its region and, where one exists, the settlement of the same name inside it.
 */
public class Municipality extends AdminArea {
    String regionName = null;
    Settlement sameNameSettlement = null;

    public Municipality(CountryProfile profile, String name, String regionName) {
        areaName = name;
        this.regionName = regionName;
        adminLevel = profile.getMunicipalityLevel();
        countryCode2 = profile.getCountryCode2();
    }

    public boolean isMunicipality() {
        return true;
    }
}
