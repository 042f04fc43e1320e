/*
 * Checks the met.no path from raw documents to forecasts. YRSunrise30Service reads a sunrise 3.0
 * JSON document into SunMoonData. YRDetailedWeatherForecastService then reads a locationforecast
 * XML document and uses those sun times to choose day or night symbols. Each document is served
 * from a string through a ConnectionFactory, so sun() must run first and its result is passed into
 * getWeatherForecast. The tests cover a full forecast, a truncated XML document, and sun documents
 * for polar day, polar night and a non-JSON reply.
 */
package be.allavik.weather.service.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.allavik.connection.ConnectionFactory;
import be.allavik.location.business.sunrise.SunMoonData;
import be.allavik.location.service.sunrise.YRSunrise30Service;
import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.business.yr.WeatherForecastYR;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** met.no locationforecast "classic" XML and sunrise 3.0 JSON, joined as YRForecastLocationService joins them. */
public class MetNoForecastTest {

    /**
     * Each call to getData returns a new stream over the same bytes.
     */
    static ConnectionFactory document(String text) {
        return () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * sunrise and sunset are inserted raw, so a caller passes either a quoted time or the JSON
     * literal null. The noon time is always quoted.
     */
    static String sunDocument(String sunrise, String sunset, String noon, boolean noonVisible) {
        return "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.35,50.85]},"
                + "\"properties\":{\"body\":\"Sun\","
                + "\"sunrise\":{\"time\":" + sunrise + ",\"azimuth\":63.1},"
                + "\"sunset\":{\"time\":" + sunset + ",\"azimuth\":296.8},"
                + "\"solarnoon\":{\"time\":\"" + noon + "\",\"disc_centre_elevation\":54.9,\"visible\":" + noonVisible + "}}}";
    }

    /**
     * The service reads only the injected document, so the result depends on the json text alone.
     */
    private static SunMoonData sun(String json) {
        YRSunrise30Service service = new YRSunrise30Service();
        service.setConnectionFactory(document(json));
        return service.retrieveSunMoonData();
    }

    /**
     * One instant block, then the period from the previous instant to it. As in met.no's layout,
     * that period's precipitation and symbol belong to the forecast of the previous instant.
     */
    private static String step(String from, String instant, double temperature, String precipitation, int symbol) {
        // The instant block carries temperature, wind, humidity, pressure, cloudiness and dew
        // point. The period block carries precipitation, whose attributes are passed in whole, and
        // the symbol number.
        String location = "<location altitude=\"10\" latitude=\"50.85\" longitude=\"4.35\">";
        return "<time datatype=\"forecast\" from=\"" + instant + "\" to=\"" + instant + "\">" + location
                + "<temperature id=\"TTT\" unit=\"celsius\" value=\"" + temperature + "\"/>"
                + "<windDirection id=\"dd\" deg=\"225.0\" name=\"SW\"/>"
                + "<windSpeed id=\"ff\" mps=\"4.1\" beaufort=\"3\" name=\"Lett bris\"/>"
                + "<humidity unit=\"percent\" value=\"71.0\"/><pressure id=\"pr\" unit=\"hPa\" value=\"1012.4\"/>"
                + "<cloudiness id=\"NN\" percent=\"40.0\"/><dewpointTemperature id=\"TD\" unit=\"celsius\" value=\"7.2\"/>"
                + "</location></time>"
                + "<time datatype=\"forecast\" from=\"" + from + "\" to=\"" + instant + "\">" + location
                + "<precipitation unit=\"mm\" " + precipitation + "/><symbol id=\"s\" number=\"" + symbol + "\"/></location></time>";
    }

    @Test
    public void forecastAndSunTimesFromMetNoDocuments() {
        SunMoonData sunMoonData = sun(sunDocument("\"2024-05-01T06:23+02:00\"", "\"2024-05-01T21:03+02:00\"",
                "2024-05-01T13:43+02:00", true));
        // Steps are hourly at first, then 4- and 6-hourly, so both short and long periods are
        // attached to their previous instant.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><weatherdata created=\"2024-05-01T15:30:00Z\">"
                + "<meta><model name=\"met_public_forecast\" termin=\"2024-05-01T12:00:00Z\" runended=\"2024-05-01T15:15:37Z\"/></meta>"
                + "<product class=\"pointData\">"
                // the first period ends at the first instant: its values are dropped
                + step("2024-05-01T17:00:00Z", "2024-05-01T18:00:00Z", 12.3, "value=\"9.9\"", 22)
                + step("2024-05-01T18:00:00Z", "2024-05-01T19:00:00Z", 11.0, "value=\"0.7\"", 3)
                + step("2024-05-01T19:00:00Z", "2024-05-01T20:00:00Z", 10.5, "value=\"0.0\"", 1)
                + step("2024-05-01T20:00:00Z", "2024-05-02T00:00:00Z", 8.0, "value=\"2.4\" minvalue=\"1.0\" maxvalue=\"4.0\"", 9)
                + step("2024-05-02T00:00:00Z", "2024-05-02T04:00:00Z", 9.5, "value=\"0.0\"", 2)
                + step("2024-05-02T04:00:00Z", "2024-05-02T10:00:00Z", 15.0, "value=\"0.1\"", 1)
                + "</product></weatherdata>";
        YRDetailedWeatherForecastService service = new YRDetailedWeatherForecastService();
        service.setConnectionFactory(document(xml));

        // The sun times from the first document decide the d or n suffix on each forecast's
        // symbol.
        WeatherForecast weatherForecast = service.getWeatherForecast(sunMoonData);

        // sun times keep the local digits of the document
        assertEquals(6, sunMoonData.getSunrise().get(Calendar.HOUR_OF_DAY));
        assertEquals(23, sunMoonData.getSunrise().get(Calendar.MINUTE));
        assertEquals(21, sunMoonData.getSunset().get(Calendar.HOUR_OF_DAY));
        assertEquals(3, sunMoonData.getSunset().get(Calendar.MINUTE));

        List<WeatherForecastYR> forecasts = weatherForecast.getForecasts();
        // There are six instants and so six forecasts. Only five periods follow an instant, so the
        // last forecast gets none.
        assertEquals(6, forecasts.size());
        WeatherForecastYR first = forecasts.get(0);
        assertEquals(18, first.getForecastTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(1, first.getForecastTime().get(Calendar.DAY_OF_MONTH));
        assertEquals(12.3, first.getTemperature(), 1e-9);
        // 0.7 comes from the 18-19 period. The 9.9 of the 17-18 period, which ends at this
        // instant, is not used.
        assertEquals(0.7, first.getPrecip(), 1e-9);
        assertEquals(1012.4, first.getPressure(), 1e-9);
        assertEquals(225.0, first.getWindDirection(), 1e-9);
        assertEquals(4.1, first.getWindSpeed(), 1e-9);
        assertEquals(3, first.getWindSpeedBeaufort());
        assertEquals(40.0, first.getCloudiness(), 1e-9);
        assertEquals(71.0, first.getHumidity(), 1e-9);
        assertEquals(10, first.getAltitude());
        // 18:00Z is 20:00 at the location, before sunset: day
        assertEquals("03d", first.getWeatherSymbolVar());
        // 19:00Z is 21:00 at the location, past sunset (21:03 rounds to 21): night
        assertEquals("01n", forecasts.get(1).getWeatherSymbolVar());
        WeatherForecastYR sixHours = forecasts.get(2);
        // The 20:00 forecast takes the 20-00 period: symbol 9 gives "09" with no suffix, and min
        // and max come from minvalue and maxvalue.
        assertEquals("09", sixHours.getWeatherSymbolVar());
        assertEquals(2.4, sixHours.getPrecip(), 1e-9);
        assertEquals(1.0, sixHours.getPrecipMin(), 1e-9);
        assertEquals(4.0, sixHours.getPrecipMax(), 1e-9);
        assertEquals("02n", forecasts.get(3).getWeatherSymbolVar());
        // 04:00Z is 06:00 at the location, after sunrise (06:23 rounds to 6): day
        assertEquals("01d", forecasts.get(4).getWeatherSymbolVar());
        // the last step has no following period
        assertNull(forecasts.get(5).getWeatherSymbolVar());
        assertEquals(0.0, forecasts.get(5).getPrecip(), 1e-9);

        assertEquals(1, weatherForecast.getForecastModelRuns().size());
        Calendar run = weatherForecast.getForecastModelRuns().get(0).getDateOfModelRun();
        // The model run time is the runended attribute, 15:15:37Z, read to the minute.
        assertEquals(15, run.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, run.get(Calendar.MINUTE));
    }

    @Test
    public void brokenDocumentGivesEmptyForecast() {
        SunMoonData sunMoonData = sun(sunDocument("\"2024-05-01T06:23+02:00\"", "\"2024-05-01T21:03+02:00\"",
                "2024-05-01T13:43+02:00", true));
        YRDetailedWeatherForecastService service = new YRDetailedWeatherForecastService();
        // The document is cut off after one step with no closing tags, so the XML is not well
        // formed.
        service.setConnectionFactory(document("<weatherdata><product class=\"pointData\">"
                + step("2024-05-01T17:00:00Z", "2024-05-01T18:00:00Z", 12.3, "value=\"0.7\"", 3)));

        WeatherForecast weatherForecast = service.getWeatherForecast(sunMoonData);

        // A failed parse leaves the forecast list null or empty and records no model run.
        assertTrue(weatherForecast.getForecasts() == null || weatherForecast.getForecasts().isEmpty());
        assertTrue(weatherForecast.getForecastModelRuns().isEmpty());
    }

    @Test
    public void sunTimesOnPolarDaysAndWithoutAnswer() {
        // With both times null and the noon visible, the sun is up all day: sunrise is 00:00 and
        // sunset 23:59 on the noon's date.
        SunMoonData polarDay = sun(sunDocument("null", "null", "2024-06-21T12:48+02:00", true));
        assertEquals(0, polarDay.getSunrise().get(Calendar.HOUR_OF_DAY));
        assertEquals(0, polarDay.getSunrise().get(Calendar.MINUTE));
        assertEquals(23, polarDay.getSunset().get(Calendar.HOUR_OF_DAY));
        assertEquals(59, polarDay.getSunset().get(Calendar.MINUTE));
        assertEquals(21, polarDay.getSunset().get(Calendar.DAY_OF_MONTH));

        // With both times null and the noon not visible, sunrise and sunset both fall at solar
        // noon, 11:52.
        SunMoonData polarNight = sun(sunDocument("null", "null", "2024-12-21T11:52+01:00", false));
        assertEquals(11, polarNight.getSunrise().get(Calendar.HOUR_OF_DAY));
        assertEquals(52, polarNight.getSunset().get(Calendar.MINUTE));
        assertEquals(polarNight.getSunrise().getTimeInMillis(), polarNight.getSunset().getTimeInMillis());

        // A non-JSON reply still yields a SunMoonData object, but its sun times are null.
        SunMoonData unreadable = sun("<html>Service Unavailable</html>");
        assertNotNull(unreadable);
        assertNull(unreadable.getSunrise());
        assertNull(unreadable.getSunset());
    }
}
