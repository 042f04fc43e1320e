package be.allavik.weather.service.apple.weatherkit;

import be.allavik.connection.HttpUrlConnectionFactory;
import be.allavik.weather.business.WeatherForecastLocation;
import be.allavik.weather.business.WindObservation;
import be.allavik.weather.business.yr.LongTermForecast;
import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.business.yr.WeatherForecastModelRun;
import be.allavik.weather.business.yr.WeatherForecastYR;
import be.allavik.weather.service.WeatherForecastService;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hourly forecasts, daily forecasts and sun times from Apple WeatherKit's REST API (metric units;
 * the daily precipitation sums in inches, as the big widget's five-day row takes them).
 * The request carries a Bearer developer token, which is neither generated nor shipped here: it is
 * empty, and the paid data source stays behind its purchase check in the widget.
 */
public class AppleWeatherKitWeatherService implements WeatherForecastService {
    private static final String WEATHER_URL = "https://weatherkit.apple.com/api/v1/weather/en/";
    private static final String DEVELOPER_TOKEN = "";
    private static final int HOURS = 72;

    /**
     * Hourly steps from the current hour (UTC) for three days, daily forecasts from the location's
     * today, and today's sunrise and sunset. When the request or the document fails, the forecast
     * list stays null, so the caller retries and falls back on its cache.
     */
    @Override
    public WeatherForecast getWeatherForecast(float latitude, float longitude, float utcOffset) {
        WeatherForecast weatherForecast = new WeatherForecast();
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:00:00'Z'", Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        try {
            String url = WEATHER_URL + latitude + "/" + longitude + "?dataSets=forecastHourly,forecastDaily"
                    + "&timezone=" + URLEncoder.encode(getTimeZoneIdForOffset(utcOffset), "UTF-8")
                    + "&hourlyStart=" + isoFormat.format(now) + "&hourlyEnd=" + isoFormat.format(now + HOURS * 60 * 60 * 1000L);
            JsonObject document;
            try (InputStream data = new HttpUrlConnectionFactory(url, "Bearer " + DEVELOPER_TOKEN).getData()) {
                document = JsonObject.readFrom(new InputStreamReader(data, "UTF-8"));
            }

            List<WeatherForecastYR> forecasts = new ArrayList<WeatherForecastYR>();
            for (JsonValue value : document.get("forecastHourly").asObject().get("hours").asArray()) {
                JsonObject hour = value.asObject();
                WeatherForecastYR forecast = new WeatherForecastYR();
                forecast.setForecastTime(getTimeFromString(hour.get("forecastStart").asString()));
                forecast.setTemperature(hour.get("temperature").asDouble());
                forecast.setPrecip(hour.get("precipitationAmount").asDouble());
                forecast.setPressure(hour.get("pressure").asDouble());
                // km/h to m/s, rounded to 0.1 as the other sources give it
                double windSpeed = Math.round(hour.get("windSpeed").asDouble() / 3.6 * 10) / 10.0;
                forecast.setWindSpeed(windSpeed);
                forecast.setWindSpeedBeaufort(WindObservation.convertWindSpeedInMeterPerSecondToBeaufortScale(windSpeed));
                forecast.setWindDirection(hour.get("windDirection").asDouble());
                forecast.setHumidity(hour.get("humidity").asDouble() * 100);
                forecast.setCloudiness(hour.get("cloudCover").asDouble() * 100);
                forecast.setWeatherSymbolVar(getWeatherSymbol(hour.get("conditionCode").asString(), hour.getBoolean("daylight", true)));
                forecasts.add(forecast);
            }

            List<LongTermForecast> longTermForecasts = new ArrayList<LongTermForecast>();
            TimeZone locationZone = TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d", utcOffset < 0 ? "-" : "+",
                    (int) Math.abs(utcOffset), Math.round((Math.abs(utcOffset) % 1) * 60)));
            WeatherForecastLocation forecastLocation = new WeatherForecastLocation();
            for (JsonValue value : document.get("forecastDaily").asObject().get("days").asArray()) {
                JsonObject day = value.asObject();
                LongTermForecast longTermForecast = new LongTermForecast(getTimeFromString(day.get("forecastStart").asString()),
                        day.get("temperatureMin").asDouble(), day.get("temperatureMax").asDouble(), day.get("precipitationAmount").asDouble() / 25.4);
                longTermForecast.setWeatherSymbolVar(getWeatherSymbol(day.get("conditionCode").asString(), true));
                if (longTermForecasts.isEmpty()) {
                    // sun times of today, as the location's wall-clock digits
                    forecastLocation.setSunRise(getLocalTime(day.get("sunrise"), locationZone));
                    forecastLocation.setSunSet(getLocalTime(day.get("sunset"), locationZone));
                }
                longTermForecasts.add(longTermForecast);
            }

            weatherForecast.setForecasts(forecasts);
            weatherForecast.setLongTermForecasts(longTermForecasts);
            weatherForecast.setForecastLocation(forecastLocation);
            weatherForecast.addForecastModelRun(WeatherForecastModelRun.getDummyForecastModelRun());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return weatherForecast;
    }

    /** WeatherKit has no altitude parameter; the altitude is not used. */
    @Override
    public WeatherForecast getWeatherForecast(float latitude, float longitude, int altitude, float utcOffset) {
        return getWeatherForecast(latitude, longitude, utcOffset);
    }

    /**
     * An IANA zone with the given offset, for the daily roll-up: Etc/GMT-2 is UTC+2 (the sign is
     * inverted); an offset that is not a whole hour takes the first zone whose standard offset it is.
     */
    private static String getTimeZoneIdForOffset(float utcOffset) {
        int hours = Math.round(utcOffset);
        if (hours != utcOffset) {
            String[] ids = TimeZone.getAvailableIDs(Math.round(utcOffset * 60 * 60 * 1000));
            if (ids.length > 0) {
                return ids[0];
            }
        }
        return hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
    }

    /** An ISO 8601 UTC time ("2024-05-01T10:00:00Z") as a GMT Calendar. */
    private static Calendar getTimeFromString(String time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(Integer.parseInt(time.substring(0, 4)), Integer.parseInt(time.substring(5, 7)) - 1,
                Integer.parseInt(time.substring(8, 10)), Integer.parseInt(time.substring(11, 13)),
                Integer.parseInt(time.substring(14, 16)), Integer.parseInt(time.substring(17, 19)));
        return calendar;
    }

    /** The time in the location's zone, so that its fields hold the local digits; null when the day has none (polar day or night). */
    private static Calendar getLocalTime(JsonValue time, TimeZone locationZone) {
        if (time == null || !time.isString()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(locationZone);
        calendar.setTimeInMillis(getTimeFromString(time.asString()).getTimeInMillis());
        return calendar;
    }

    /** WeatherKit's condition code as a met.no legacy symbol, with "d" or "n" where met.no has both. */
    private static String getWeatherSymbol(String conditionCode, boolean daylight) {
        String dayOrNight = daylight ? "d" : "n";
        if (conditionCode.equals("Clear") || conditionCode.equals("Hot") || conditionCode.equals("Frigid")) {
            return "01" + dayOrNight;
        } else if (conditionCode.equals("MostlyClear") || conditionCode.equals("Breezy") || conditionCode.equals("Windy")) {
            return "02" + dayOrNight;
        } else if (conditionCode.equals("PartlyCloudy")) {
            return "03" + dayOrNight;
        } else if (conditionCode.equals("MostlyCloudy") || conditionCode.equals("Cloudy")) {
            return "04";
        } else if (conditionCode.equals("Foggy") || conditionCode.equals("Haze")) {
            return "15";
        } else if (conditionCode.endsWith("Showers") && conditionCode.contains("Snow")) {
            return "08" + dayOrNight;
        } else if (conditionCode.endsWith("Showers")) {
            return "05" + dayOrNight;
        } else if (conditionCode.equals("Drizzle") || conditionCode.equals("Rain")) {
            return "09";
        } else if (conditionCode.equals("HeavyRain")) {
            return "10";
        } else if (conditionCode.contains("Thunderstorm") || conditionCode.contains("Storm") || conditionCode.equals("Hurricane")) {
            return "22";
        } else if (conditionCode.contains("Sleet") || conditionCode.startsWith("Freezing") || conditionCode.startsWith("Mixed") || conditionCode.equals("Hail")) {
            return "12";
        } else if (conditionCode.contains("Snow") || conditionCode.equals("Flurries") || conditionCode.equals("Blizzard")) {
            return "13";
        }
        return "04";
    }
}
