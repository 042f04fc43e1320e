package be.allavik.weather.service;

import be.allavik.weather.business.yr.WeatherForecast;

/** A forecast provider. utcOffset is the location's offset from UTC in hours. */
public interface WeatherForecastService {
    WeatherForecast getWeatherForecast(float latitude, float longitude, float utcOffset);

    /** altitude in metres; -1 when unknown. */
    WeatherForecast getWeatherForecast(float latitude, float longitude, int altitude, float utcOffset);
}
