/*
 * Holds one day's forecast. The values have setters, but the day's Calendar is fixed at
 * construction and has no setter. That Calendar is shared by reference with whoever passed it, so
 * shifting it through getCal changes it for every holder.
 */
package be.allavik.weather.business.yr;

import java.io.Serializable;
import java.util.Calendar;

/** The forecast for one local day: temperature range, precipitation sum and a day symbol. */
public class LongTermForecast implements Serializable {
    private static final long serialVersionUID = 1L;

    private Calendar cal;
    private double minTemperature;
    private double maxTemperature;
    /**
     * In whatever unit the caller uses: the WeatherKit service divides millimetres by 25.4, so
     * 12.7 mm is stored as 0.5.
     */
    private double precipSum;
    /**
     * Null until set. The WeatherKit service stores a met.no-style code with the day suffix, e.g.
     * "03d".
     */
    private String weatherSymbolVar;

    /** Keeps the given Calendar object itself. */
    public LongTermForecast(Calendar cal, double minTemperature, double maxTemperature, double precipSum) {
        this.cal = cal;
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
        this.precipSum = precipSum;
    }

    /** The stored Calendar itself; callers shift it in place. */
    public Calendar getCal() {
        return cal;
    }

    public double getMinTemperature() {
        return minTemperature;
    }

    public void setMinTemperature(double minTemperature) {
        this.minTemperature = minTemperature;
    }

    public double getMaxTemperature() {
        return maxTemperature;
    }

    public void setMaxTemperature(double maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public double getPrecipSum() {
        return precipSum;
    }

    public void setPrecipSum(double precipSum) {
        this.precipSum = precipSum;
    }

    public String getWeatherSymbolVar() {
        return weatherSymbolVar;
    }

    public void setWeatherSymbolVar(String weatherSymbolVar) {
        this.weatherSymbolVar = weatherSymbolVar;
    }
}
