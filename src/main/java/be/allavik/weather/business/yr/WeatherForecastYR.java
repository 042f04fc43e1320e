/*
 * Holds one forecast step as mutable values filled through setters. There is no constructor, so
 * every number starts at 0, each flag at false, and the time and symbol at null until set.
 * Services convert to this class's units before calling the setters; for example, the WeatherKit
 * service turns km/h into m/s and fractions into percent.
 */
package be.allavik.weather.business.yr;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * One forecast time step, in metric units: °C, mm for the step, hPa, m/s, degrees the wind comes
 * from, percent. The forecast time is a GMT Calendar that the getter hands out as stored, so
 * callers shift it in place.
 */
public class WeatherForecastYR implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until either setForecastTime overload runs.
     */
    private Calendar forecastTime;
    private double temperature;
    private double precip;
    private double precipMin;
    private double precipMax;
    private double pressure;
    /**
     * A double, while WindObservation.getWindDirectionString takes whole degrees. Cast to int,
     * 359.6 becomes 359, which rounds to the eighth sector and wraps to "N".
     */
    private double windDirection;
    private double windSpeed;
    /**
     * Stored apart from windSpeed and not derived from it, so whoever sets the speed sets this
     * too. The WeatherKit service does so through WindObservation, where 5.5 m/s gives class 4.
     */
    private int windSpeedBeaufort;
    /**
     * Percent, 0 to 100; the WeatherKit service turns a cover fraction of 0.75 into 75.
     */
    private double cloudiness;
    private double dewpoint;
    private double humidity;
    private int weatherSymbol;
    private String weatherSymbolVar;
    private boolean night;
    private int altitude;

    public Calendar getForecastTime() {
        return forecastTime;
    }

    /**
     * Keeps the Calendar given, in its own zone; only the long overload forces GMT.
     */
    public void setForecastTime(Calendar forecastTime) {
        this.forecastTime = forecastTime;
    }

    /** Sets the time from milliseconds since the epoch, as a GMT Calendar. */
    public void setForecastTime(long epochMillis) {
        // A new Calendar per call, so steps never share one. GMT makes HOUR_OF_DAY read UTC; for
        // example, 3600000 gives 01:00.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(epochMillis);
        this.forecastTime = calendar;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getPrecip() {
        return precip;
    }

    public void setPrecip(double precip) {
        this.precip = precip;
    }

    public double getPrecipMin() {
        return precipMin;
    }

    public void setPrecipMin(double precipMin) {
        this.precipMin = precipMin;
    }

    public double getPrecipMax() {
        return precipMax;
    }

    public void setPrecipMax(double precipMax) {
        this.precipMax = precipMax;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    public double getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(double windDirection) {
        this.windDirection = windDirection;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }

    public int getWindSpeedBeaufort() {
        return windSpeedBeaufort;
    }

    public void setWindSpeedBeaufort(int windSpeedBeaufort) {
        this.windSpeedBeaufort = windSpeedBeaufort;
    }

    public double getCloudiness() {
        return cloudiness;
    }

    public void setCloudiness(double cloudiness) {
        this.cloudiness = cloudiness;
    }

    public void setDewpoint(double dewpoint) {
        this.dewpoint = dewpoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public void setWeatherSymbol(int weatherSymbol) {
        this.weatherSymbol = weatherSymbol;
    }

    /** Two-digit met.no legacy symbol with an optional "d"/"n" suffix, e.g. "03d"; null if none. */
    public String getWeatherSymbolVar() {
        return weatherSymbolVar;
    }

    public void setWeatherSymbolVar(String weatherSymbolVar) {
        this.weatherSymbolVar = weatherSymbolVar;
    }

    public void setNight(boolean night) {
        this.night = night;
    }

    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }
}
