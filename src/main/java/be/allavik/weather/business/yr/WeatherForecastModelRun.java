package be.allavik.weather.business.yr;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/** The forecast model run that a forecast comes from, with the GMT time the run ended. */
public class WeatherForecastModelRun implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Calendar dateOfModelRun;

    public WeatherForecastModelRun(String name, Calendar dateOfModelRun) {
        this.name = name;
        this.dateOfModelRun = dateOfModelRun;
    }

    /** A run for sources that name none: no name, the current time in GMT. */
    public static WeatherForecastModelRun getDummyForecastModelRun() {
        return new WeatherForecastModelRun("", Calendar.getInstance(TimeZone.getTimeZone("GMT")));
    }

    /** The stored Calendar itself; callers shift it in place. */
    public Calendar getDateOfModelRun() {
        return dateOfModelRun;
    }
}
