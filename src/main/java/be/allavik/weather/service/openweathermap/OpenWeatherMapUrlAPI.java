package be.allavik.weather.service.openweathermap;

/**
 * OpenWeatherMap request URLs, in its standard units (Kelvin, m/s). No API key is shipped: appid
 * is empty.
 */
public final class OpenWeatherMapUrlAPI {
    private static final String URL_BASIS = "https://api.openweathermap.org/data/2.5/";
    private static final String APP_ID = "";

    /** The 5-day forecast in 3-hour steps. */
    public static String buildForecastUrl(float latitude, float longitude) {
        return URL_BASIS + "forecast?lat=" + latitude + "&lon=" + longitude + "&appid=" + APP_ID;
    }

    /** The current UV index, a document with a numeric top-level "value". */
    public static String buildCurrentUVIndexUrl(float latitude, float longitude) {
        return URL_BASIS + "uvi?lat=" + latitude + "&lon=" + longitude + "&appid=" + APP_ID;
    }
}
