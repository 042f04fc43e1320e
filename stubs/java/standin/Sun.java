/*
 * Part of the stand-in web APIs (see WebApiStandIn): the sun as met.no's sunrise 3.0 service
 * and the forecast models see it. Standard solar-position formulas
 * (mean anomaly, ecliptic longitude, declination, equation of time, hour angle at the -0.833 degree
 * horizon), good to a minute or two.
 */
package standin;

final class Sun {
    static final long DAY = 86400000L;
    private static final double HORIZON = Math.toRadians(-0.833);

    /** Sunrise, solar noon and sunset of one date, as epoch milliseconds; rise/set NaN when the sun does not cross the horizon. */
    final double rise;
    final double noon;
    final double set;

    private Sun(double rise, double noon, double set) {
        this.rise = rise;
        this.noon = noon;
        this.set = set;
    }

    /** Declination (radians) and equation of time (minutes) at an instant. */
    private static double[] declinationAndEquationOfTime(double millis) {
        double d = millis / DAY - 10957.5; // days since 2000-01-01T12:00Z
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double rightAscension = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l)));
        double equationOfTime = (q - rightAscension) * 4; // minutes
        equationOfTime -= 1440 * Math.floor((equationOfTime + 720) / 1440);
        return new double[] {Math.asin(Math.sin(e) * Math.sin(l)), equationOfTime};
    }

    /** Elevation of the sun's centre in degrees above the horizon. */
    static double elevation(double latitude, double longitude, double millis) {
        double[] de = declinationAndEquationOfTime(millis);
        double minutesOfDay = ((millis % DAY) + DAY) % DAY / 60000.0;
        double hourAngle = Math.toRadians((minutesOfDay + 4 * longitude + de[1]) / 4 - 180);
        double phi = Math.toRadians(latitude);
        return Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(de[0]) + Math.cos(phi) * Math.cos(de[0]) * Math.cos(hourAngle)));
    }

    /**
     * The sun of the local date that starts at utcMidnightOfDate + offset: the transit that falls
     * on that local date, and the rise and set around it.
     */
    static Sun ofLocalDate(double latitude, double longitude, long utcMidnightOfDate, long offsetMillis) {
        double noon = transit(longitude, utcMidnightOfDate);
        double localDay = Math.floor((noon + offsetMillis) / DAY) * DAY;
        if (localDay > utcMidnightOfDate) {
            noon = transit(longitude, utcMidnightOfDate - DAY);
        } else if (localDay < utcMidnightOfDate) {
            noon = transit(longitude, utcMidnightOfDate + DAY);
        }
        double declination = declinationAndEquationOfTime(noon)[0];
        double phi = Math.toRadians(latitude);
        double cosHourAngle = (Math.sin(HORIZON) - Math.sin(phi) * Math.sin(declination)) / (Math.cos(phi) * Math.cos(declination));
        if (cosHourAngle > 1 || cosHourAngle < -1) {
            return new Sun(Double.NaN, noon, Double.NaN);
        }
        double halfDay = Math.toDegrees(Math.acos(cosHourAngle)) * 4 * 60000;
        return new Sun(noon - halfDay, noon, noon + halfDay);
    }

    /** Solar noon at a longitude on the UTC day that starts at utcMidnight. */
    private static double transit(double longitude, long utcMidnight) {
        double noon = utcMidnight + (720 - 4 * longitude) * 60000;
        return utcMidnight + (720 - 4 * longitude - declinationAndEquationOfTime(noon)[1]) * 60000;
    }
}
