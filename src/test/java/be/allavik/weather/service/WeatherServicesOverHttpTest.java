/*
 * Fetches forecasts from each weather service over HTTP against the local web API server that
 * WebApiStandIn starts. The server's URL is placed in a system property for the whole class. Each
 * test checks step spacing and value ranges through assertSteps, and sun hours through
 * assertSunTimes. The other sources are compared with met.no's sea-level values at the same
 * instants, within tolerances. The last two tests cover a refused connection and a place outside
 * NOAA's grid. The server's URL is restored afterwards so test order does not matter.
 */
package be.allavik.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.allavik.weather.business.WeatherForecastLocation;
import be.allavik.weather.business.WindObservation;
import be.allavik.weather.business.yr.LongTermForecast;
import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.business.yr.WeatherForecastYR;
import be.allavik.weather.exceptions.WeatherServiceOfflineException;
import be.allavik.weather.service.apple.weatherkit.AppleWeatherKitWeatherService;
import be.allavik.weather.service.noaa.NOAAWeatherService;
import be.allavik.weather.service.openweathermap.OpenWeatherMapWeatherService;
import be.allavik.weather.service.yr.YRForecastLocationService;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WebApiStandIn;

/**
 * Each forecast service through its own HTTP path, pointed at the stand-in web APIs. met.no's
 * metric values are the reference the other sources' conversions are held against: the stand-in
 * computes one weather per place and hour for all of them (at altitude 0 here).
 */
public class WeatherServicesOverHttpTest {
    /**
     * This system property is set to the server's base URL before any test runs and cleared after
     * the last one.
     */
    private static final String BASE_URL = "be.allavik.connection.baseUrl";
    /**
     * One hour in milliseconds; every step time and offset below is built from it.
     */
    private static final long HOUR = 3600000L;
    /** Brussels at UTC+1 and Mumbai at UTC+5:30, with the sunrise and sunset hours they can have. */
    private static final float[][] PLACES = {{50.85f, 4.35f, 1f, 4, 8, 16, 21}, {19.07f, 72.88f, 5.5f, 5, 7, 17, 19}};
    private static WebApiStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new WebApiStandIn();
        // start() returns the base URL that the services are then pointed at.
        System.setProperty(BASE_URL, standIn.start());
    }

    @AfterClass
    public static void stopStandIn() {
        // The property is cleared before stopping so no later class reaches a stopped server.
        System.clearProperty(BASE_URL);
        standIn.stop();
    }

    private static long currentHour() {
        // Integer division truncates the current UTC time to the whole hour, so 10:42:17 becomes
        // 10:00:00.
        return System.currentTimeMillis() / HOUR * HOUR;
    }

    /** Steps ascend by the given hours from the first (its GMT fields hold UTC), with °C, hPa, m/s, percent, mm and legacy symbols. */
    private static void assertSteps(List<WeatherForecastYR> forecasts, long first, int stepHours, int count) {
        assertTrue("at least " + count + " steps", forecasts != null && forecasts.size() >= count);
        long actualFirst = forecasts.get(0).getForecastTime().getTimeInMillis();
        // the hour may have turned since the request
        assertTrue(actualFirst == first || actualFirst > first && actualFirst <= currentHour());
        // Later steps are measured from the actual first step, so each lies exactly i times
        // stepHours hours after it; for example, step 2 of a three-hourly list is 6 hours in.
        first = actualFirst;
        for (int i = 0; i < count; i++) {
            WeatherForecastYR forecast = forecasts.get(i);
            assertEquals(first + i * stepHours * HOUR, forecast.getForecastTime().getTimeInMillis());
            assertTrue(forecast.getTemperature() > -60 && forecast.getTemperature() < 60);
            assertTrue(forecast.getWindSpeed() >= 0 && forecast.getWindSpeed() < 40);
            // The service must fill the Beaufort field consistently with its own m/s speed.
            assertEquals(WindObservation.convertWindSpeedInMeterPerSecondToBeaufortScale(forecast.getWindSpeed()), forecast.getWindSpeedBeaufort());
            assertTrue(forecast.getCloudiness() >= 0 && forecast.getCloudiness() <= 100);
            // The precipitation limit grows with the step length, 10 mm for each hour the step
            // covers.
            assertTrue(forecast.getPrecip() >= 0 && forecast.getPrecip() < 10 * stepHours);
            // A symbol is two digits with an optional "d" or "n" suffix, such as "03d" or "09".
            assertTrue(forecast.getWeatherSymbolVar(), forecast.getWeatherSymbolVar().matches("\\d\\d[dn]?"));
        }
    }

    /** Sunrise and sunset as the place's wall-clock digits. */
    private static void assertSunTimes(WeatherForecastLocation location, float[] place) {
        // HOUR_OF_DAY is read in the calendar's own zone, so the service must return the place's
        // wall-clock hours.
        int rise = location.getSunRise().get(Calendar.HOUR_OF_DAY);
        int set = location.getSunSet().get(Calendar.HOUR_OF_DAY);
        assertTrue("sunrise hour " + rise, rise >= place[3] && rise <= place[4]);
        assertTrue("sunset hour " + set, set >= place[5] && set <= place[6]);
    }

    /** met.no's forecast at the same instant (the reference for another source). */
    private static WeatherForecastYR metNoAt(List<WeatherForecastYR> metNo, long time) {
        // Matching is by the exact millisecond, so steps must fall on the same whole hours as
        // met.no's.
        for (WeatherForecastYR forecast : metNo) {
            if (forecast.getForecastTime().getTimeInMillis() == time) {
                return forecast;
            }
        }
        // Throwing AssertionError makes a missing reference step a test failure rather than a
        // NullPointerException.
        throw new AssertionError("met.no has no forecast at " + time);
    }

    private static void assertNoForecasts(WeatherForecast weatherForecast) {
        // A null list and an empty list both count as no forecast.
        assertTrue(weatherForecast.getForecasts() == null || weatherForecast.getForecasts().isEmpty());
    }

    private static void assertSameWeather(WeatherForecastYR reference, WeatherForecastYR forecast, double temperatureAndWind, boolean withPressure) {
        // One tolerance covers both temperature and wind speed. Direction and cloudiness must
        // match within 1, and pressure within 0.6 only when the source provides it.
        assertEquals(reference.getTemperature(), forecast.getTemperature(), temperatureAndWind);
        assertEquals(reference.getWindSpeed(), forecast.getWindSpeed(), temperatureAndWind);
        assertEquals(reference.getWindDirection(), forecast.getWindDirection(), 1);
        assertEquals(reference.getCloudiness(), forecast.getCloudiness(), 1);
        if (withPressure) {
            assertEquals(reference.getPressure(), forecast.getPressure(), 0.6);
        }
    }

    private static List<WeatherForecastYR> metNoAtSeaLevel(float[] place) {
        // The altitude-0 overload is used because the other sources are compared with the server's
        // altitude-0 weather.
        return new YRForecastLocationService().getWeatherForecast(place[0], place[1], 0, place[2]).getForecasts();
    }

    @Test
    public void metNoGivesHourlyThenSixHourlyStepsForNineDaysWithSunTimes() {
        for (float[] place : PLACES) {
            // The hour is taken before the request so that assertSteps can allow for the hour
            // turning during the fetch.
            long hour = currentHour();
            WeatherForecast weatherForecast = new YRForecastLocationService().getWeatherForecast(place[0], place[1], place[2]);

            List<WeatherForecastYR> forecasts = weatherForecast.getForecasts();
            // 49 hourly steps cover the first 48 hours. The list must then end with a six-hourly
            // step and reach at least nine days past the request hour.
            assertSteps(forecasts, hour, 1, 49);
            long last = forecasts.get(forecasts.size() - 1).getForecastTime().getTimeInMillis();
            assertEquals(6 * HOUR, last - forecasts.get(forecasts.size() - 2).getForecastTime().getTimeInMillis());
            assertTrue(last - hour >= 9 * 24 * HOUR);
            for (WeatherForecastYR forecast : forecasts) {
                assertTrue(forecast.getPressure() > 950 && forecast.getPressure() < 1060);
                assertTrue(forecast.getHumidity() > 1 && forecast.getHumidity() <= 100);
            }
            // met.no must report exactly one model run.
            assertEquals(1, weatherForecast.getForecastModelRuns().size());
            assertSunTimes(weatherForecast.getForecastLocation(), place);
        }
    }

    @Test
    public void noaaGivesThreeHourlyStepsInCelsiusAndMetresPerSecond() {
        // Washington (America/New_York) and Denver (America/Denver)
        float[][] places = {{38.9f, -77.03f, -5f, 4, 8, 16, 21}, {39.74f, -104.98f, -7f, 4, 8, 15, 21}};
        String[] zones = {"America/New_York", "America/Denver"};
        for (int p = 0; p < places.length; p++) {
            float[] place = places[p];
            List<WeatherForecastYR> metNo = metNoAtSeaLevel(place);
            // The current hour is rounded down to a multiple of three hours since the epoch, so
            // 10:00 UTC gives 09:00.
            long first = currentHour() / (3 * HOUR) * (3 * HOUR);
            WeatherForecast weatherForecast = new NOAAWeatherService().getWeatherForecast(place[0], place[1], place[2]);

            // NDFD gives local times to the minute; the widget shifts them to UTC by the place's offset
            List<WeatherForecastYR> forecasts = weatherForecast.getForecasts();
            // getOffset includes daylight saving at that instant, so New York in summer gives -4
            // hours. Subtracting it turns local 08:00 digits into 12:00 UTC.
            int offset = TimeZone.getTimeZone(zones[p]).getOffset(first);
            for (WeatherForecastYR forecast : forecasts) {
                forecast.getForecastTime().add(Calendar.MILLISECOND, -offset);
            }
            assertSteps(forecasts, first, 3, 72);
            // the first step may lie before the current hour, where met.no has none; the second does not
            assertSameWeather(metNoAt(metNo, forecasts.get(1).getForecastTime().getTimeInMillis()), forecasts.get(1), 0.4, false);
            assertSunTimes(weatherForecast.getForecastLocation(), place);
        }
    }

    @Test
    public void openWeatherMapGivesThreeHourlyStepsFromKelvin() {
        for (float[] place : PLACES) {
            List<WeatherForecastYR> metNo = metNoAtSeaLevel(place);
            long hour = currentHour();
            WeatherForecast weatherForecast = new OpenWeatherMapWeatherService().getWeatherForecast(place[0], place[1], place[2]);

            List<WeatherForecastYR> forecasts = weatherForecast.getForecasts();
            assertSteps(forecasts, hour, 3, 72);
            // Sixteen three-hourly steps cover 45 hours from the first, all within met.no's hourly
            // span, so every one of them has a reference step.
            for (int i = 0; i < 16; i++) {
                WeatherForecastYR forecast = forecasts.get(i);
                assertSameWeather(metNoAt(metNo, forecast.getForecastTime().getTimeInMillis()), forecast, 0.15, true);
            }
            assertSunTimes(weatherForecast.getForecastLocation(), place);
        }
    }

    @Test
    public void openWeatherMapGivesTheUvIndex() throws WeatherServiceOfflineException {
        // This uses Mumbai, the second place; a UV index from 0 up to below 13 is accepted.
        double uvIndex = new OpenWeatherMapWeatherService().getCurrentUVIndexByLocation(PLACES[1][0], PLACES[1][1]);
        assertTrue(uvIndex >= 0 && uvIndex < 13);
    }

    @Test
    public void weatherKitGivesHourlyStepsDailyForecastsAndSunTimes() {
        for (float[] place : PLACES) {
            List<WeatherForecastYR> metNo = metNoAtSeaLevel(place);
            long hour = currentHour();
            // The fixed offset in milliseconds; for Mumbai, 5.5 hours is 19,800,000 ms.
            long offset = (long) (place[2] * HOUR);
            // The time is shifted to local, floored to the day, and shifted back, giving local
            // midnight as a UTC instant. At 20:00 UTC, Mumbai is already at 01:30 on the next day,
            // so today is 18:30 UTC on the current UTC day.
            long today = (System.currentTimeMillis() + offset) / (24 * HOUR) * (24 * HOUR) - offset;
            WeatherForecast weatherForecast = new AppleWeatherKitWeatherService().getWeatherForecast(place[0], place[1], place[2]);

            List<WeatherForecastYR> forecasts = weatherForecast.getForecasts();
            assertSteps(forecasts, hour, 1, 49);
            for (int i = 0; i < 49; i++) {
                WeatherForecastYR forecast = forecasts.get(i);
                WeatherForecastYR reference = metNoAt(metNo, forecast.getForecastTime().getTimeInMillis());
                assertSameWeather(reference, forecast, 0.15, true);
                // Unlike the other sources, WeatherKit must also match met.no's humidity within 1
                // percent.
                assertEquals(reference.getHumidity(), forecast.getHumidity(), 1);
            }

            // one entry per local day from today: each holds the UTC instant of the local midnight
            List<LongTermForecast> days = weatherForecast.getLongTermForecasts();
            assertTrue(days.size() >= 7);
            for (int i = 0; i < 7; i++) {
                LongTermForecast day = days.get(i);
                // Each day's instant must be local midnight of consecutive days, 24 hours apart
                // under the fixed offset.
                assertEquals(today + i * 24 * HOUR, day.getCal().getTimeInMillis());
                assertTrue(day.getMinTemperature() <= day.getMaxTemperature() && day.getMaxTemperature() < 60);
                assertTrue(day.getPrecipSum() >= 0);
                assertNotNull(day.getWeatherSymbolVar());
            }
            // a model run of the moment, for the title bar's hours
            assertEquals(1, weatherForecast.getForecastModelRuns().size());
            assertSunTimes(weatherForecast.getForecastLocation(), place);
        }
    }

    @Test
    public void withoutServerTheServicesReportNoForecast() throws Exception {
        int closedPort;
        // Port 0 lets the system choose a free port. Closing the socket right away leaves nothing
        // listening there, so every request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(BASE_URL, "http://127.0.0.1:" + closedPort);
        try {
            float[] place = PLACES[0];
            assertNoForecasts(new YRForecastLocationService().getWeatherForecast(place[0], place[1], place[2]));
            assertNoForecasts(new NOAAWeatherService().getWeatherForecast(38.9f, -77.03f, -5f));
            // OpenWeatherMap reports no forecast with null, while the other services return a
            // forecast object with no steps.
            assertNull(new OpenWeatherMapWeatherService().getWeatherForecast(place[0], place[1], place[2]));
            assertNoForecasts(new AppleWeatherKitWeatherService().getWeatherForecast(place[0], place[1], place[2]));
            try {
                // The UV index call reports a refused connection by throwing
                // WeatherServiceOfflineException.
                new OpenWeatherMapWeatherService().getCurrentUVIndexByLocation(place[0], place[1]);
                fail("no UV index without a server");
            } catch (WeatherServiceOfflineException expected) {
                // the widget shows no UV index
            }
        } finally {
            // The server's URL is put back rather than cleared, because tests that run afterwards
            // in this class still need it.
            System.setProperty(BASE_URL, standIn.getBaseUrl());
        }
    }

    @Test
    public void noaaOutsideItsGridGivesAnEmptyForecastWithSunTimes() {
        float[] place = PLACES[0];
        // Brussels lies outside NOAA's grid; the result holds no steps but still carries the
        // location with sunrise and sunset.
        WeatherForecast weatherForecast = new NOAAWeatherService().getWeatherForecast(place[0], place[1], place[2]);

        assertNoForecasts(weatherForecast);
        assertSunTimes(weatherForecast.getForecastLocation(), place);
    }
}
