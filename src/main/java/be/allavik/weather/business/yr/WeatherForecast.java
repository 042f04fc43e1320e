package be.allavik.weather.business.yr;

import be.allavik.weather.business.WeatherForecastLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * What a forecast service returns: the forecast steps, the model runs they come from, the
 * location's sun times and, from services that give them, daily forecasts. The lists are handed
 * out as stored (ArrayLists, so callers can cache them and remove entries).
 */
public class WeatherForecast {
    private List<WeatherForecastYR> forecasts;
    private ArrayList<WeatherForecastModelRun> forecastModelRuns = new ArrayList<WeatherForecastModelRun>();
    private WeatherForecastLocation forecastLocation;
    private List<LongTermForecast> longTermForecasts;

    /** Null until set; the list given is kept, so it may still be filled afterwards. */
    public List<WeatherForecastYR> getForecasts() {
        return forecasts;
    }

    public void setForecasts(List<WeatherForecastYR> forecasts) {
        this.forecasts = forecasts;
    }

    public List<WeatherForecastModelRun> getForecastModelRuns() {
        return forecastModelRuns;
    }

    public void addForecastModelRun(WeatherForecastModelRun forecastModelRun) {
        forecastModelRuns.add(forecastModelRun);
    }

    public WeatherForecastLocation getForecastLocation() {
        return forecastLocation;
    }

    public void setForecastLocation(WeatherForecastLocation forecastLocation) {
        this.forecastLocation = forecastLocation;
    }

    /** Daily forecasts; null unless the service gives them. */
    public List<LongTermForecast> getLongTermForecasts() {
        return longTermForecasts;
    }

    public void setLongTermForecasts(List<LongTermForecast> longTermForecasts) {
        this.longTermForecasts = longTermForecasts;
    }
}
