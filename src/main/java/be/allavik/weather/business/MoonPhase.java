package be.allavik.weather.business;

import java.util.Calendar;

/** Moon phase from the mean synodic month. */
public class MoonPhase {
    private static final double SYNODIC_MONTH = 29.530588853;
    /** Julian day of the new moon of 6 January 2000, 18:14 UT. */
    private static final double NEW_MOON_JD = 2451550.26;

    /** Julian day of the calendar's instant. */
    public static double calendarToJD(Calendar calendar) {
        return calendar.getTimeInMillis() / 86400000.0 + 2440587.5;
    }

    // Fraction of the synodic month elapsed at julianDay, 0..1: 0 new moon, 0.5 full moon.
    public static double phase(double julianDay) {
        double cycles = (julianDay - NEW_MOON_JD) / SYNODIC_MONTH;
        return cycles - Math.floor(cycles);
    }
}
