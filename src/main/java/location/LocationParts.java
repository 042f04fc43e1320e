/*
 * Immutable holder of a place's country, region and place names, set once by the constructor and
 * read back through the three getters; no value is checked, so any of them may be null.
 */
package location;

/** A place name split into country, region and place. */
public class LocationParts {
    private final String countryName;
    private final String regionName;
    private final String placeName;

    public LocationParts(String countryName, String regionName, String placeName) {
        this.countryName = countryName;
        this.regionName = regionName;
        this.placeName = placeName;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getPlaceName() {
        return placeName;
    }
}
