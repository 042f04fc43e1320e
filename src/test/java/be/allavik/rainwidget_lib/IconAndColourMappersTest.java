/*
 * Checks three mappings under Robolectric, so that R ids and android.graphics.Color resolve:
 * weather symbols to the drawable ids that WeatherIconMapper returns, moon phases to
 * MoonPhaseIconMapper icons, and temperatures to TemperatureColorUtils heat-map colours. Each icon
 * test gets its mapper from WeatherIconMapperHelper, passing a theme number and a boolean flag,
 * and compares the result with R.drawable constants. The moon test builds a GMT calendar at a
 * fixed minute and passes it through MoonPhase.calendarToJD and MoonPhase.phase before asking for
 * the icon.
 */
package be.allavik.rainwidget_lib;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import be.allavik.rainwidget_lib.ui.util.TemperatureColorUtils;
import be.allavik.weather.business.MoonPhase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/** The icons and colours that the widgets' charts and the details cards draw. */
@RunWith(RobolectricTestRunner.class)
public class IconAndColourMappersTest {

    @Test
    public void symbolsMapToTheIconOfTheirGroup() {
        // Theme 0 with the flag false. The night test shows the flag's effect: with true, theme 0
        // gives the gray moon.
        WeatherIconMapper mapper = WeatherIconMapperHelper.getWeatherIconMapper(0, false);
        // Covers symbols with a d or n suffix, symbols without one, a null and an unknown "99".
        // Both null and the unknown symbol must fall back to weather_none rather than throw.
        Object[][] cases = {{"01d", R.drawable.weather_sun}, {"02d", R.drawable.weather_sun},
                {"03n", R.drawable.weather_cloud}, {"04", R.drawable.weather_cloud},
                {"05d", R.drawable.weather_rain}, {"12", R.drawable.weather_rain}, {"46", R.drawable.weather_rain},
                {"08n", R.drawable.weather_snow}, {"49", R.drawable.weather_snow},
                {"06d", R.drawable.weather_thunder}, {"22", R.drawable.weather_thunder}, {"34", R.drawable.weather_thunder},
                {"15", R.drawable.weather_fog}, {"16", R.drawable.weather_fog},
                {null, R.drawable.weather_none}, {"99", R.drawable.weather_none}};
        for (Object[] symbolAndIcon : cases) {
            // The R id is boxed to Integer in the array, so assertEquals compares it with the
            // Integer that getWeatherIcon returns. The symbol goes into the failure message.
            assertEquals("symbol " + symbolAndIcon[0], symbolAndIcon[1], mapper.getWeatherIcon((String) symbolAndIcon[0], true, false));
        }
    }

    @Test
    public void nightIconComesFromTheSuffixOrFromTheNightFlag() {
        WeatherIconMapper mapper = WeatherIconMapperHelper.getWeatherIconMapper(0, false);
        // day rows and details cards: the suffix decides
        assertEquals(R.drawable.weather_moon, mapper.getWeatherIcon("01n", true, false).intValue());
        assertEquals(R.drawable.weather_sun, mapper.getWeatherIcon("01d", true, true).intValue());
        // the charts: the night flag computed from the location's sun times decides
        assertEquals(R.drawable.weather_moon, mapper.getWeatherIcon("01d", false, true).intValue());
        assertEquals(R.drawable.weather_sun, mapper.getWeatherIcon("01n", false, false).intValue());

        // With the flag true, theme 0 gives the gray moon for the night form of "02", so a partly
        // cloudy night shares the moon icon.
        assertEquals(R.drawable.weather_moon_gray, WeatherIconMapperHelper.getWeatherIconMapper(0, true).getWeatherIcon("02n", true, true).intValue());
    }

    @Test
    public void themesChooseTheirIconSet() {
        assertEquals(R.drawable.weather_black_sun, WeatherIconMapperHelper.getWeatherIconMapper(1, true).getWeatherIcon("01d", true, false).intValue());
        assertEquals(R.drawable.weather_white_moon, WeatherIconMapperHelper.getWeatherIconMapper(2, true).getWeatherIcon("01n", true, true).intValue());
        // Theme 5 with the flag false still gives the plain rain icon for "09", which has no
        // suffix.
        assertEquals(R.drawable.weather_rain, WeatherIconMapperHelper.getWeatherIconMapper(5, false).getWeatherIcon("09", false, false).intValue());
    }

    private static int moonIcon(int day, int hour, int minute, boolean southernHemisphere) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear() zeroes the seconds and milliseconds, so the instant is exactly the given minute
        // in GMT.
        time.clear();
        time.set(2024, Calendar.MAY, day, hour, minute);
        return MoonPhaseIconMapper.getMoonPhaseIcon(MoonPhase.phase(MoonPhase.calendarToJD(time)), southernHemisphere);
    }

    @Test
    public void moonPhaseIconFollowsTheDateAndTheHemisphere() {
        // May 2024: new moon on the 8th 03:22, first quarter on the 15th 11:48, full moon on the 23rd 13:53 UTC
        assertEquals(R.drawable.moon_new, moonIcon(8, 3, 22, false));
        assertEquals(R.drawable.moon_first_quarter, moonIcon(15, 11, 48, false));
        // The same instant in the southern hemisphere is mirrored: first quarter becomes last
        // quarter, just as waxing crescent becomes waning below.
        assertEquals(R.drawable.moon_last_quarter, moonIcon(15, 11, 48, true));
        assertEquals(R.drawable.moon_waxing_crescent, moonIcon(11, 12, 0, false));
        assertEquals(R.drawable.moon_waning_crescent, moonIcon(11, 12, 0, true));
        // A full moon maps to the same icon in either hemisphere.
        assertEquals(R.drawable.moon_full, moonIcon(23, 13, 53, true));
    }

    @Test
    public void heatMapRunsFromBlueWhenColdToRedWhenHot() {
        // -30 with the flag true normalises to the cold end of the scale, which gives pure blue.
        // The alpha passed in, 170, is kept.
        assertEquals(Color.argb(170, 0, 0, 255), TemperatureColorUtils.getHeatmapColor(TemperatureColorUtils.getNormalizedValueForTemperature(-30, true), 170));
        assertEquals(Color.argb(255, 0, 255, 0), TemperatureColorUtils.getHeatmapColor(TemperatureColorUtils.getNormalizedValueForTemperature(50, false), 255));
        assertEquals(Color.argb(255, 255, 0, 0), TemperatureColorUtils.getHeatmapColor(TemperatureColorUtils.getNormalizedValueForTemperature(45, true), 255));
        // The normalised value is a fraction of the scale. For example, 14 with the flag false
        // gives exactly 1/6.
        assertEquals(1.0 / 6.0, TemperatureColorUtils.getNormalizedValueForTemperature(14, false), 1e-9);
    }
}
