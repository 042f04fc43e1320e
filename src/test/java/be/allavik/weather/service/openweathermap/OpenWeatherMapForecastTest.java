/*
 * Checks how an OpenWeatherMap 5-day forecast document becomes WeatherForecastYR steps and one
 * model run. It converts Kelvin to Celsius, reads rain from the optional "3h" field, and builds
 * each symbol from the condition id and the pod day/night flag. The conversion is reached by
 * reflection and given a JsonObject read from a string.
 */
package be.allavik.weather.service.openweathermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.business.yr.WeatherForecastYR;

import com.eclipsesource.json.JsonObject;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The conversion of an OpenWeatherMap 5-day forecast. It is private and reached only behind an
 * HTTP request, so the test calls it directly on a document read as the service reads it.
 */
public class OpenWeatherMapForecastTest {

    /**
     * Builds one list entry. dt is in epoch seconds, and rain is either an empty string or a
     * complete "rain" member with its trailing comma, so entries without rain leave the field out.
     */
    private static String entry(long dt, double kelvin, String rain, int id, String pod) {
        return "{\"dt\":" + dt + ",\"main\":{\"temp\":" + kelvin + ",\"pressure\":1012,\"humidity\":70},"
                + "\"wind\":{\"speed\":4.1,\"deg\":225},\"clouds\":{\"all\":40}," + rain
                + "\"weather\":[{\"id\":" + id + ",\"main\":\"x\"}],\"sys\":{\"pod\":\"" + pod + "\"},\"dt_txt\":\"\"}";
    }

    @Test
    public void forecastDocumentGivesThreeHourForecasts() throws Exception {
        // Entries lie 10800 seconds, or 3 hours, apart, starting at 08:00 GMT.
        String json = "{\"cod\":\"200\",\"cnt\":5,\"list\":["
                + entry(1714550400L, 285.45, "\"rain\":{\"3h\":0.5},", 500, "d") + ","
                + entry(1714561200L, 280.15, "", 800, "n") + ","
                + entry(1714572000L, 283.15, "\"rain\":{\"3h\":1.2},", 521, "d") + ","
                + entry(1714582800L, 283.15, "", 612, "n") + ","
                + entry(1714593600L, 283.15, "", 804, "d") + "]}";
        // The method is private, so it is looked up by name and made accessible before invoke.
        Method convert = OpenWeatherMapWeatherService.class.getDeclaredMethod("convertOpenWeatherMapDataIntoWeatherForecast", JsonObject.class);
        convert.setAccessible(true);

        WeatherForecast weatherForecast = (WeatherForecast) convert.invoke(new OpenWeatherMapWeatherService(),
                JsonObject.readFrom(new StringReader(json)));

        List<WeatherForecastYR> forecasts = weatherForecast.getForecasts();
        assertEquals(5, forecasts.size());
        WeatherForecastYR first = forecasts.get(0);
        Calendar time = first.getForecastTime();
        assertEquals(TimeZone.getTimeZone("GMT").getRawOffset(), time.getTimeZone().getRawOffset());
        assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(1714550400000L, time.getTimeInMillis());
        // 285.45 K − 273.15 = 12.3 °C.
        assertEquals(12.3, first.getTemperature(), 1e-9);
        assertEquals(1012.0, first.getPressure(), 1e-9);
        assertEquals(4.1, first.getWindSpeed(), 1e-9);
        assertEquals(3, first.getWindSpeedBeaufort());
        assertEquals(225.0, first.getWindDirection(), 1e-9);
        assertEquals(40.0, first.getCloudiness(), 1e-9);
        assertEquals(0.5, first.getPrecip(), 1e-9);
        // Condition id 500 with pod "d" gives "09" with no day/night suffix, while 800 with pod
        // "n" gives "01n".
        assertEquals("09", first.getWeatherSymbolVar());
        // This entry has no rain member, so its precipitation is 0.
        assertEquals(0.0, forecasts.get(1).getPrecip(), 1e-9);
        assertEquals("01n", forecasts.get(1).getWeatherSymbolVar());
        assertEquals("05d", forecasts.get(2).getWeatherSymbolVar());
        assertEquals("07n", forecasts.get(3).getWeatherSymbolVar());
        assertEquals("04", forecasts.get(4).getWeatherSymbolVar());
        assertEquals(1, weatherForecast.getForecastModelRuns().size());
        assertNotNull(weatherForecast.getForecastModelRuns().get(0).getDateOfModelRun());
    }
}
