package be.allavik.weather.business;

/** Wind speed units, the Beaufort scale and compass directions. */
public class WindObservation {
    /** Lower bounds in m/s of Beaufort classes 1 to 12. */
    private static final double[] BEAUFORT_LOWER_BOUNDS = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};

    /** Compass points in Dutch, from north clockwise: O is east, Z is south. */
    private static final String[] DIRECTIONS = {"N", "NO", "O", "ZO", "Z", "ZW", "W", "NW"};

    public static int convertWindSpeedInMeterPerSecondToBeaufortScale(double windSpeed) {
        int beaufort = 0;
        while (beaufort < BEAUFORT_LOWER_BOUNDS.length && windSpeed >= BEAUFORT_LOWER_BOUNDS[beaufort]) {
            beaufort++;
        }
        return beaufort;
    }

    /**
     * Unit codes: 0 m/s, 1 mi/h, 2 knots, 3 km/h, 4 Beaufort (the class number); any other code
     * returns m/s.
     */
    public static double convertWindSpeedInMeterPerSecondToOtherUnit(double windSpeed, int unit) {
        if (unit == 1) {
            return windSpeed * 3600 / 1609.344;
        } else if (unit == 2) {
            return windSpeed * 3600 / 1852;
        } else if (unit == 3) {
            return windSpeed * 3.6;
        } else if (unit == 4) {
            return convertWindSpeedInMeterPerSecondToBeaufortScale(windSpeed);
        }
        return windSpeed;
    }

    /** The nearest of eight compass points for a direction in degrees, e.g. 225 gives "ZW". */
    public static String getWindDirectionString(int degrees) {
        return DIRECTIONS[(int) Math.round((((degrees % 360) + 360) % 360) / 45.0) % 8];
    }
}
