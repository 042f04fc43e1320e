/*
 * Unit tests of pure weather rules with no Android or network involved. They cover wind-speed
 * conversion by unit index and the Beaufort class boundaries. They also cover the mapping of
 * degrees to Dutch compass letters, the moon phase derived from a Julian date, and the wind-chill
 * feel-like temperature. Each test checks known inputs against fixed expected numbers.
 */
package be.allavik.weather.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.allavik.weather.business.util.WeatherForecastUtil;
import be.allavik.weather.business.yr.WeatherForecastYR;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class WeatherRulesTest {

    @Test
    public void windSpeedUnits() {
        // Unit index 0 leaves metres per second unchanged; 1 multiplies by about 2.2369 (mi/h), 2
        // by about 1.9438 (knots) and 3 by 3.6 (km/h).
        assertEquals(10.0, WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(10.0, 0), 1e-9);
        assertEquals(22.369, WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(10.0, 1), 1e-3);
        assertEquals(19.438, WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(10.0, 2), 1e-3);
        assertEquals(36.0, WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(10.0, 3), 1e-9);
        // Index 4 gives the Beaufort class, and 10 m/s lies between the bounds 8.0 and 10.8, so
        // the result is 5.
        assertEquals(5.0, WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(10.0, 4), 1e-9);
        // the default axis maximum of the settings screens
        assertEquals(8, (int) WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(20.0, 4));
    }

    @Test
    public void beaufortClassBounds() {
        // Entry k - 1 is the lowest speed of Beaufort class k, so each bound belongs to the higher
        // class.
        double[] lowerBounds = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};
        assertEquals(0, WindObservation.convertWindSpeedInMeterPerSecondToBeaufortScale(0.0));
        for (int beaufort = 1; beaufort <= 12; beaufort++) {
            double bound = lowerBounds[beaufort - 1];
            // A speed 0.05 below a bound must still give the class underneath.
            assertEquals(beaufort - 1, WindObservation.convertWindSpeedInMeterPerSecondToBeaufortScale(bound - 0.05));
            assertEquals(beaufort, WindObservation.convertWindSpeedInMeterPerSecondToBeaufortScale(bound));
        }
        // Speeds far above the class-12 bound stay at 12.
        assertEquals(12, WindObservation.convertWindSpeedInMeterPerSecondToBeaufortScale(60.0));
    }

    @Test
    public void windDirectionsInDutchCompassLetters() {
        // The ninth entry checks that 360 degrees wraps back to "N".
        String[] expected = {"N", "NO", "O", "ZO", "Z", "ZW", "W", "NW", "N"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], WindObservation.getWindDirectionString(i * 45));
        }
        // The sector edges lie between 22 and 23 degrees and between 337 and 338, so each letter
        // covers the 45 degrees centred on its direction.
        assertEquals("N", WindObservation.getWindDirectionString(22));
        assertEquals("NO", WindObservation.getWindDirectionString(23));
        assertEquals("NW", WindObservation.getWindDirectionString(337));
        assertEquals("N", WindObservation.getWindDirectionString(338));
    }

    private static double phaseAt(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        // The phase is a fraction of the synodic month, starting at 0 for new moon.
        return MoonPhase.phase(MoonPhase.calendarToJD(calendar));
    }

    @Test
    public void moonPhaseIsTheFractionOfTheSynodicMonth() {
        Calendar j2000 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        j2000.clear();
        j2000.set(2000, Calendar.JANUARY, 1, 12, 0);
        // Noon GMT at the J2000 epoch must give Julian date 2451545.0 exactly.
        assertEquals(2451545.0, MoonPhase.calendarToJD(j2000), 1e-9);
        // full moon 23 April 2024 23:49 UT, new moon 8 May 2024 03:22 UT, first quarter 15 May 11:48 UT
        assertEquals(0.5, phaseAt(2024, Calendar.APRIL, 23, 23, 49), 0.03);
        double newMoon = phaseAt(2024, Calendar.MAY, 8, 3, 22);
        // A new moon can land just below 1 or just above 0 because the phase wraps, so both ends
        // are accepted.
        assertTrue(newMoon < 0.03 || newMoon > 0.97);
        assertEquals(0.25, phaseAt(2024, Calendar.MAY, 15, 11, 48), 0.03);
    }

    @Test
    public void feelLikeTemperatureIsTheWindChill() {
        WeatherForecastYR forecast = new WeatherForecastYR();
        forecast.setTemperature(-10.0);
        // The wind speed is 30 km/h stored as m/s, and the wind-chill result at -10 degrees is
        // -19.5.
        forecast.setWindSpeed(30 / 3.6);
        assertEquals(-19.5, WeatherForecastUtil.calculateFeelLikeTemperature(forecast), 0.1);
        // no wind chill in calm air
        forecast.setWindSpeed(1.0);
        // At 1 m/s the air temperature is returned unchanged.
        assertEquals(-10.0, WeatherForecastUtil.calculateFeelLikeTemperature(forecast), 1e-9);
    }
}
