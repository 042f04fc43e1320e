/*
 * Checks the exact URLs built for met.no, NOAA's NDFD service and OpenWeatherMap from a latitude
 * and longitude. For met.no it also checks the optional altitude parameter. The sun URL is checked
 * for carrying the device's current date and a signed hours:minutes offset.
 */
package be.allavik.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.allavik.weather.service.noaa.NOAAUrlAPI;
import be.allavik.weather.service.openweathermap.OpenWeatherMapUrlAPI;
import be.allavik.weather.service.yr.YRUrlAPI;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class UrlBuildersTest {

    @Test
    public void forecastUrls() {
        // met.no separates its query parameters with semicolons, and the altitude overload appends
        // ";altitude=" after the longitude.
        assertEquals("https://aa027xpjkk9h5cs2x.api.met.no/weatherapi/locationforecast/2.0/classic/?lat=50.85;lon=4.35",
                YRUrlAPI.buildForecastUrl(50.85f, 4.35f));
        assertEquals("https://aa027xpjkk9h5cs2x.api.met.no/weatherapi/locationforecast/2.0/classic/?lat=50.85;lon=4.35;altitude=100",
                YRUrlAPI.buildForecastUrl(50.85f, 4.35f, 100));
        // The NOAA URL uses a fixed begin and end window and a fixed list of elements, which
        // includes no pressure.
        assertEquals("https://graphical.weather.gov/xml/sample_products/browser_interface/ndfdXMLclient.php?lat=38.99&lon=-77.01"
                + "&product=time-series&begin=2015-01-01T00:00:00&end=2030-01-01T00:00:00&temp=temp&sky=sky&wdir=wdir&wspd=wspd&qpf=qpf&icons=icons",
                NOAAUrlAPI.buildForecastUrl(38.99f, -77.01f));
        assertEquals("https://api.openweathermap.org/data/2.5/forecast?lat=50.85&lon=4.35&appid=",
                OpenWeatherMapUrlAPI.buildForecastUrl(50.85f, 4.35f));
        // The UV-index URL differs from the forecast URL only in its path.
        assertEquals("https://api.openweathermap.org/data/2.5/uvi?lat=50.85&lon=4.35&appid=",
                OpenWeatherMapUrlAPI.buildCurrentUVIndexUrl(50.85f, 4.35f));
    }

    @Test
    public void sunUrlCarriesTodayAndTheOffset() {
        // The default locale is saved so the finally block can restore it even if an assertion
        // fails.
        Locale defaultLocale = Locale.getDefault();
        try {
            // two-digit fields stay ASCII in a locale with other digits
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            Calendar today = Calendar.getInstance();
            // The expected date comes from the device's default calendar, formatted with
            // Locale.ROOT, so the URL must use today's local date.
            String date = String.format(Locale.ROOT, "%04d-%02d-%02d", today.get(Calendar.YEAR),
                    today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
            assertEquals("https://aa027xpjkk9h5cs2x.api.met.no/weatherapi/sunrise/3.0/sun?lat=50.85&lon=4.35&date=" + date + "&offset=+02:00",
                    YRUrlAPI.buildSunMoonAPI30Url(50.85f, 4.35f, 2.0f));
            assertTrue(YRUrlAPI.buildSunMoonAPI30Url(1f, 2f, -4f).endsWith("&offset=-04:00"));
            // Fractional hours become minutes: 5.5 gives +05:30 and -3.75 gives -03:45, with the
            // sign placed before the hours.
            assertTrue(YRUrlAPI.buildSunMoonAPI30Url(1f, 2f, 5.5f).endsWith("&offset=+05:30"));
            assertTrue(YRUrlAPI.buildSunMoonAPI30Url(1f, 2f, -3.75f).endsWith("&offset=-03:45"));
            // A zero offset still carries a plus sign.
            assertTrue(YRUrlAPI.buildSunMoonAPI30Url(1f, 2f, 0f).endsWith("&offset=+00:00"));
        } finally {
            Locale.setDefault(defaultLocale);
        }
    }
}
