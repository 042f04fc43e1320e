package be.allavik.weather.business.util;

import be.allavik.weather.business.yr.WeatherForecastYR;

public class WeatherForecastUtil {
    /**
     * Wind chill (the North American and UK index) from the forecast's temperature in °C and
     * wind speed in m/s. Below 4.8 km/h, where the index is not defined, the temperature itself.
     */
    public static double calculateFeelLikeTemperature(WeatherForecastYR forecast) {
        double temperature = forecast.getTemperature();
        double windSpeedKmh = forecast.getWindSpeed() * 3.6;
        if (windSpeedKmh < 4.8) {
            return temperature;
        }
        double windFactor = Math.pow(windSpeedKmh, 0.16);
        return 13.12 + 0.6215 * temperature - 11.37 * windFactor + 0.3965 * temperature * windFactor;
    }
}
