/*
 * Carries one place from a GeoNames search as values set once by the constructor and read through
 * getters. The TimeZone object is stored and handed out as given, not copied.
 */
package be.allavik.weather.business.geonames;

import java.util.TimeZone;

/** One place found by the GeoNames search. */
public class GeonamesLocation {
    private final String name;
    private final String toponymName;
    private final String adminName1;
    private final String countryName;
    private final double latitude;
    private final double longitude;
    /**
     * Hours with a fraction, e.g. 5.5 for UTC+5:30. It is a fixed number kept apart from timeZone,
     * and nothing checks that the two agree, so it does not follow daylight saving.
     */
    private final double timezoneUTCOffset;
    private final TimeZone timeZone;

    /**
     * @param timezoneUTCOffset the place's offset from UTC in hours, e.g. 5.5
     */
    public GeonamesLocation(String name, String toponymName, String adminName1, String countryName,
            double latitude, double longitude, double timezoneUTCOffset, TimeZone timeZone) {
        this.name = name;
        this.toponymName = toponymName;
        this.adminName1 = adminName1;
        this.countryName = countryName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timezoneUTCOffset = timezoneUTCOffset;
        this.timeZone = timeZone;
    }

    public String getName() {
        return name;
    }

    public String getToponymName() {
        return toponymName;
    }

    public String getAdminName1() {
        return adminName1;
    }

    public String getCountryName() {
        return countryName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getTimezoneUTCOffset() {
        return timezoneUTCOffset;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
