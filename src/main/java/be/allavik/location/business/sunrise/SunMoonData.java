package be.allavik.location.business.sunrise;

import java.util.Calendar;

/**
 * Sunrise and sunset of one day, as Calendars in the zone of the requested UTC offset, so their
 * fields hold the location's wall-clock digits. Null when the sun service gave no answer.
 */
public class SunMoonData {
    private final Calendar sunrise;
    private final Calendar sunset;

    public SunMoonData(Calendar sunrise, Calendar sunset) {
        this.sunrise = sunrise;
        this.sunset = sunset;
    }

    public Calendar getSunrise() {
        return sunrise;
    }

    public Calendar getSunset() {
        return sunset;
    }
}
