package be.allavik.weather.business;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Sun times of a forecast location: Calendars whose HOUR_OF_DAY and MINUTE hold the location's
 * wall-clock time. Either may be null when the sun service gave none.
 */
public class WeatherForecastLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private Calendar sunRise;
    private Calendar sunSet;

    public Calendar getSunRise() {
        return sunRise;
    }

    public void setSunRise(Calendar sunRise) {
        this.sunRise = sunRise;
    }

    public Calendar getSunSet() {
        return sunSet;
    }

    public void setSunSet(Calendar sunSet) {
        this.sunSet = sunSet;
    }
}
