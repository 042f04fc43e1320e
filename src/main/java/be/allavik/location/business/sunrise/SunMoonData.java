package be.allavik.location.business.sunrise;

import java.util.Calendar;

/**
 * Sunrise and sunset of one day: GMT Calendars whose fields hold the local wall-clock digits of
 * the requested offset. Null when the sun service gave no answer.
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
