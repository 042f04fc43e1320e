/*
 * Part of the stand-in web APIs (see WebApiStandIn): stands in for the numerical weather models
 * behind met.no, NOAA NDFD, OpenWeatherMap and Apple WeatherKit. The weather at a place and instant
 * is a smooth function of latitude, longitude, altitude and time: a climate by latitude and season,
 * a daily cycle by local solar time, and passing pressure waves and rain fronts of a few days.
 */
package standin;

final class Weather {
    /** Conditions, from fair to wet; each provider names them in its own scheme. */
    static final int CLEAR = 0, FAIR = 1, PARTLY_CLOUDY = 2, CLOUDY = 3, SHOWERS = 4, RAIN = 5, HEAVY_RAIN = 6, SLEET = 7, SNOW = 8;

    final double temperature;   // degrees Celsius
    final double humidity;      // percent
    final double dewpoint;      // degrees Celsius
    final double pressure;      // hPa at sea level
    final double cloudiness;    // percent
    final double windSpeed;     // m/s
    final double windDirection; // degrees, where the wind comes from
    final double precipRate;    // mm per hour
    final boolean daylight;
    final double uvIndex;

    Weather(double latitude, double longitude, int altitude, double millis) {
        double h = millis / ForecastDocuments.HOUR;
        double phase = Math.toRadians(latitude) * 3 + Math.toRadians(longitude) * 2;
        double pressureWave = Math.sin(2 * Math.PI * h / 89 + phase);
        double slowWave = Math.sin(2 * Math.PI * h / 146 + 1.7 * phase + 1);
        double front = Math.sin(2 * Math.PI * h / 61 + 0.8 * phase + 2);
        double shower = Math.sin(2 * Math.PI * h / 7 + phase);
        double season = Math.cos(2 * Math.PI * (millis / Sun.DAY - 10957.5 - 197) / 365.2422) * Math.signum(latitude);
        double localSolarHour = ((h + longitude / 15) % 24 + 24) % 24;
        double daily = Math.cos(2 * Math.PI * (localSolarHour - 15) / 24);
        double lat = Math.abs(latitude);

        double cloudFraction = Math.max(0, Math.min(1, 0.5 + 0.45 * front + 0.2 * shower));
        cloudiness = 100 * cloudFraction;
        precipRate = 1.5 * Math.max(0, front + 0.3 * shower - 0.45);
        temperature = 29 - 0.35 * lat + 0.15 * lat * season + 4 * daily * (1 - 0.4 * cloudFraction)
                + 3 * pressureWave + 1.5 * slowWave - 0.0065 * altitude;
        humidity = Math.max(15, Math.min(100, 55 + 35 * cloudFraction - 10 * daily));
        double gamma = Math.log(humidity / 100) + 17.62 * temperature / (243.12 + temperature);
        dewpoint = 243.12 * gamma / (17.62 - gamma);
        pressure = 1013 - 9 * front + 6 * slowWave;
        windSpeed = Math.max(0.2, 4 + 0.04 * lat + 2.5 * pressureWave + 2 * front + 0.8 * daily);
        windDirection = (240 + 70 * slowWave + 40 * front + 360) % 360;
        double elevation = Sun.elevation(latitude, longitude, millis);
        daylight = elevation > 0;
        uvIndex = daylight ? 12.5 * Math.pow(Math.sin(Math.toRadians(elevation)), 2.4) * (1 - 0.7 * cloudFraction * cloudFraction) : 0;
    }

    /** A height for a place when the request gives none: gentle hills, never below sea level. */
    static int terrainHeight(double latitude, double longitude) {
        return (int) Math.round(Math.max(0, 150 + 300 * Math.sin(Math.toRadians(latitude) * 7) * Math.cos(Math.toRadians(longitude) * 5)));
    }

    /** Precipitation in mm that falls between two instants (midpoint sums of the rate, one piece an hour at most). */
    static double precipitation(double latitude, double longitude, double fromMillis, double toMillis) {
        int pieces = Math.max(1, (int) Math.ceil((toMillis - fromMillis) / ForecastDocuments.HOUR));
        double piece = (toMillis - fromMillis) / pieces;
        double sum = 0;
        for (int i = 0; i < pieces; i++) {
            sum += new Weather(latitude, longitude, 0, fromMillis + (i + 0.5) * piece).precipRate * piece / ForecastDocuments.HOUR;
        }
        return sum;
    }

    /** The condition of a period with the given mean cloudiness (percent), rain (mm per hour) and temperature. */
    static int condition(double cloudiness, double precipRate, double temperature) {
        if (precipRate >= 0.1) {
            if (temperature < 0.5) {
                return SNOW;
            } else if (temperature < 2) {
                return SLEET;
            } else if (precipRate >= 1.5) {
                return HEAVY_RAIN;
            }
            return cloudiness < 85 ? SHOWERS : RAIN;
        }
        return cloudiness < 15 ? CLEAR : cloudiness < 40 ? FAIR : cloudiness < 75 ? PARTLY_CLOUDY : CLOUDY;
    }

    /** Beaufort class of a wind speed in m/s. */
    static int beaufort(double metresPerSecond) {
        double[] lowerBounds = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};
        int beaufort = 0;
        while (beaufort < lowerBounds.length && metresPerSecond >= lowerBounds[beaufort]) {
            beaufort++;
        }
        return beaufort;
    }
}
