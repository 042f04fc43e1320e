/*
 * Part of the stand-in web APIs (see WebApiStandIn): writes the forecast documents of met.no
 * (locationforecast 2.0 classic XML), NOAA NDFD (DWML time series), OpenWeatherMap (5 day / 3 hour
 * forecast and UV index JSON) and Apple WeatherKit (hourly and daily forecast JSON) from the
 * smooth weather of the Weather class, starting at the hour of the request.
 */
package standin;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the answer bodies of four forecast services as XML strings or JSON, with every value
 * computed on request from the Weather and Sun classes at the asked place and instant, not taken
 * from a forecast model run as the real services do. Each document starts at one of these points:
 * the current hour (met.no, OpenWeatherMap, WeatherKit hourly), the current 3-hour step (NDFD) or
 * today's local midnight (WeatherKit daily). A condition index from Weather.condition picks the
 * matching entry of the parallel symbol tables.
 */
final class ForecastDocuments {
    static final long HOUR = 3600000L;
    private static final long DAY = Sun.DAY;
    private static final DateTimeFormatter NDFD_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    /** met.no's legacy symbol numbers, and NOAA's, OpenWeatherMap's and WeatherKit's names, by Weather condition. */
    private static final int[] MET_NUMBERS = {1, 2, 3, 4, 5, 9, 10, 12, 13};
    private static final String[] NOAA_ICONS = {"skc", "few", "sct", "ovc", "hi_shwrs", "ra", "ra", "rasn", "sn"};
    private static final String[] NOAA_NIGHT_ICONS = {"nskc", "nfew", "nsct", "novc", "hi_nshwrs", "nra", "nra", "nrasn", "nsn"};
    private static final int[] OWM_IDS = {800, 801, 802, 804, 520, 501, 502, 611, 601};
    private static final String[] OWM_MAINS = {"Clear", "Clouds", "Clouds", "Clouds", "Rain", "Rain", "Rain", "Snow", "Snow"};
    private static final String[] OWM_DESCRIPTIONS = {"clear sky", "few clouds", "scattered clouds", "overcast clouds", "light intensity shower rain", "moderate rain", "heavy intensity rain", "sleet", "snow"};
    private static final String[] OWM_ICONS = {"01", "02", "03", "04", "09", "10", "10", "13", "13"};
    private static final String[] WEATHERKIT_CODES = {"Clear", "MostlyClear", "PartlyCloudy", "Cloudy", "Drizzle", "Rain", "HeavyRain", "Sleet", "Snow"};

    private ForecastDocuments() {
    }

    static String format(double value, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    private static double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    private static String iso(long millis) {
        return Instant.ofEpochMilli(millis / 1000 * 1000).toString();
    }

    /** The condition of the period between two instants. */
    private static int condition(double latitude, double longitude, int altitude, long from, long to) {
        Weather middle = new Weather(latitude, longitude, altitude, (from + to) / 2.0);
        double rate = Weather.precipitation(latitude, longitude, from, to) * HOUR / (to - from);
        return Weather.condition(middle.cloudiness, rate, middle.temperature);
    }

    /**
     * locationforecast 2.0 classic: an instant block per step, hourly for 60 hours from the current
     * hour, then 6-hourly at 00, 06, 12 and 18 UTC to ten days, each followed by the period block
     * (precipitation, symbol) that ends at that instant.
     */
    static String metNo(double latitude, double longitude, int altitude, long now) {
        long first = now / HOUR * HOUR;
        long hourlyEnd = first + 60 * HOUR;
        long end = first + 10 * DAY;
        long termin = (now - 3 * HOUR) / (6 * HOUR) * (6 * HOUR);
        String location = " <location altitude=\"" + altitude + "\" latitude=\"" + format(latitude, 4) + "\" longitude=\"" + format(longitude, 4) + "\">\n";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<weatherdata xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" created=\"").append(iso(now)).append("\">\n");
        xml.append("<meta><model name=\"met_public_forecast\" runended=\"").append(iso(termin + 135 * 60000L)).append("\"/></meta>\n");
        xml.append("<product class=\"pointData\">\n");
        long previous = first - HOUR;
        for (long t = first; t <= end; t = t < hourlyEnd ? t + HOUR : (t / (6 * HOUR) + 1) * (6 * HOUR)) {
            Weather w = new Weather(latitude, longitude, altitude, t);
            int beaufort = Weather.beaufort(Double.parseDouble(format(w.windSpeed, 1)));
            xml.append("<time datatype=\"forecast\" from=\"").append(iso(t)).append("\" to=\"").append(iso(t)).append("\">\n").append(location)
                    .append("  <temperature id=\"TTT\" unit=\"celsius\" value=\"").append(format(w.temperature, 1)).append("\"/>\n")
                    .append("  <windDirection id=\"dd\" deg=\"").append(format(w.windDirection, 1)).append("\"/>\n")
                    .append("  <windSpeed id=\"ff\" mps=\"").append(format(w.windSpeed, 1)).append("\" beaufort=\"").append(beaufort).append("\"/>\n")
                    .append("  <humidity unit=\"percent\" value=\"").append(format(w.humidity, 1)).append("\"/>\n")
                    .append("  <pressure id=\"pr\" unit=\"hPa\" value=\"").append(format(w.pressure, 1)).append("\"/>\n")
                    .append("  <cloudiness id=\"NN\" percent=\"").append(format(w.cloudiness, 1)).append("\"/>\n")
                    .append("  <dewpointTemperature id=\"TD\" unit=\"celsius\" value=\"").append(format(w.dewpoint, 1)).append("\"/>\n")
                    .append(" </location>\n</time>\n");
            double amount = Weather.precipitation(latitude, longitude, previous, t);
            int condition = condition(latitude, longitude, altitude, previous, t);
            // The real classic format gives the symbol a textual id beside its number. Here only
            // the number attribute is written.
            xml.append("<time datatype=\"forecast\" from=\"").append(iso(previous)).append("\" to=\"").append(iso(t)).append("\">\n").append(location)
                    .append("  <precipitation unit=\"mm\" value=\"").append(format(amount, 1)).append("\" minvalue=\"").append(format(amount * 0.6, 1))
                    .append("\" maxvalue=\"").append(format(amount * 1.5, 1)).append("\"/>\n")
                    .append("  <symbol number=\"").append(MET_NUMBERS[condition]).append("\"/>\n")
                    .append(" </location>\n</time>\n");
            previous = t;
        }
        return xml.append("</product>\n</weatherdata>\n").toString();
    }

    /** The NDFD answer for a point outside its grid. */
    static String ndfdError(double latitude, double longitude) {
        return "<?xml version='1.0' ?><error><h2>ERROR</h2><pre>Point with latitude " + format(latitude, 2) + " longitude " + format(longitude, 2) + " is not on an NDFD grid</pre></error>\n";
    }

    /**
     * NDFD time series: the requested elements (temp, qpf, wspd, wdir, sky, icons) in Fahrenheit,
     * inches, knots, degrees and percent; one 3-hourly layout (local time of the place) for ten
     * days, and one 6-hourly layout for the precipitation periods that lie within it.
     */
    static String ndfd(double latitude, double longitude, ZoneId zone, Map<String, String> query, long now) {
        long first = now / (3 * HOUR) * (3 * HOUR);
        int steps = 80;
        String end = query.get("end");
        if (end != null && !end.isEmpty()) {
            long endMillis = LocalDateTime.parse(end).atZone(zone).toInstant().toEpochMilli();
            steps = (int) Math.max(0, Math.min(steps, (endMillis - first) / (3 * HOUR) + 1));
        }
        long qpfFirst = first / (6 * HOUR) * (6 * HOUR);
        int periods = (int) Math.max(0, (first + steps * 3 * HOUR - qpfFirst) / (6 * HOUR));
        String key = "k-p3h-n" + steps + "-1";
        String qpfKey = "k-p6h-n" + periods + "-2";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<dwml version=\"1.0\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
        xml.append("<data>\n<location><location-key>point1</location-key><point latitude=\"").append(format(latitude, 2)).append("\" longitude=\"").append(format(longitude, 2)).append("\"/></location>\n");
        xml.append("<time-layout time-coordinate=\"local\" summarization=\"none\">\n<layout-key>").append(key).append("</layout-key>\n");
        for (int i = 0; i < steps; i++) {
            xml.append("<start-valid-time>").append(NDFD_TIME.format(Instant.ofEpochMilli(first + i * 3 * HOUR).atZone(zone))).append("</start-valid-time>\n");
        }
        xml.append("</time-layout>\n");
        if (query.containsKey("qpf")) {
            xml.append("<time-layout time-coordinate=\"local\" summarization=\"none\">\n<layout-key>").append(qpfKey).append("</layout-key>\n");
            for (int i = 0; i < periods; i++) {
                xml.append("<start-valid-time>").append(NDFD_TIME.format(Instant.ofEpochMilli(qpfFirst + i * 6 * HOUR).atZone(zone))).append("</start-valid-time>")
                        .append("<end-valid-time>").append(NDFD_TIME.format(Instant.ofEpochMilli(qpfFirst + (i + 1) * 6 * HOUR).atZone(zone))).append("</end-valid-time>\n");
            }
            xml.append("</time-layout>\n");
        }
        Weather[] weather = new Weather[steps];
        for (int i = 0; i < steps; i++) {
            weather[i] = new Weather(latitude, longitude, 0, first + i * 3 * HOUR);
        }
        xml.append("<parameters applicable-location=\"point1\">\n");
        if (query.containsKey("temp")) {
            xml.append("<temperature type=\"hourly\" units=\"Fahrenheit\" time-layout=\"").append(key).append("\"><name>Temperature</name>");
            for (Weather w : weather) {
                xml.append("<value>").append(Math.round(w.temperature * 1.8 + 32)).append("</value>");
            }
            xml.append("</temperature>\n");
        }
        if (query.containsKey("qpf")) {
            xml.append("<precipitation type=\"liquid\" units=\"inches\" time-layout=\"").append(qpfKey).append("\"><name>Liquid Precipitation Amount</name>");
            for (int i = 0; i < periods; i++) {
                double mm = Weather.precipitation(latitude, longitude, qpfFirst + i * 6 * HOUR, qpfFirst + (i + 1) * 6 * HOUR);
                xml.append("<value>").append(format(mm / 25.4, 2)).append("</value>");
            }
            xml.append("</precipitation>\n");
        }
        if (query.containsKey("wspd")) {
            xml.append("<wind-speed type=\"sustained\" units=\"knots\" time-layout=\"").append(key).append("\"><name>Wind Speed</name>");
            for (Weather w : weather) {
                xml.append("<value>").append(Math.round(w.windSpeed / 0.514444444)).append("</value>");
            }
            xml.append("</wind-speed>\n");
        }
        if (query.containsKey("wdir")) {
            xml.append("<direction type=\"wind\" units=\"degrees true\" time-layout=\"").append(key).append("\"><name>Wind Direction</name>");
            for (Weather w : weather) {
                xml.append("<value>").append(Math.round(w.windDirection) % 360).append("</value>");
            }
            xml.append("</direction>\n");
        }
        if (query.containsKey("sky")) {
            xml.append("<cloud-amount type=\"total\" units=\"percent\" time-layout=\"").append(key).append("\"><name>Cloud Cover Amount</name>");
            for (Weather w : weather) {
                xml.append("<value>").append(Math.round(w.cloudiness)).append("</value>");
            }
            xml.append("</cloud-amount>\n");
        }
        if (query.containsKey("icons")) {
            xml.append("<conditions-icon type=\"forecast-NWS\" time-layout=\"").append(key).append("\"><name>Conditions Icons</name>");
            for (int i = 0; i < steps; i++) {
                long t = first + i * 3 * HOUR;
                int condition = condition(latitude, longitude, 0, t, t + 3 * HOUR);
                xml.append("<icon-link>http://forecast.weather.gov/images/wtf/").append(weather[i].daylight ? NOAA_ICONS[condition] : NOAA_NIGHT_ICONS[condition]).append(".jpg</icon-link>");
            }
            xml.append("</conditions-icon>\n");
        }
        return xml.append("</parameters>\n</data>\n</dwml>\n").toString();
    }

    /** OpenWeatherMap's 5 day / 3 hour forecast shape, in its standard units (Kelvin, m/s), from the current hour for 80 steps. */
    static String openWeatherMap(double latitude, double longitude, long now) {
        long first = now / HOUR * HOUR;
        JsonArray list = new JsonArray();
        // The real 5 day / 3 hour forecast has 40 entries that fall on 3-hour UTC boundaries. This
        // one has 80 entries, starting at the current hour. So when that hour is not a multiple of
        // 3, every step misses those boundaries.
        for (int i = 0; i < 80; i++) {
            long t = first + i * 3 * HOUR;
            Weather w = new Weather(latitude, longitude, 0, t);
            double rain = Weather.precipitation(latitude, longitude, t, t + 3 * HOUR);
            int condition = condition(latitude, longitude, 0, t, t + 3 * HOUR);
            String pod = w.daylight ? "d" : "n";
            JsonObject entry = new JsonObject().add("dt", t / 1000)
                    .add("main", new JsonObject().add("temp", round(w.temperature + 273.15, 2)).add("pressure", Math.round(w.pressure)).add("humidity", Math.round(w.humidity)))
                    .add("weather", new JsonArray().add(new JsonObject().add("id", OWM_IDS[condition]).add("main", OWM_MAINS[condition])
                            .add("description", OWM_DESCRIPTIONS[condition]).add("icon", OWM_ICONS[condition] + pod)))
                    .add("clouds", new JsonObject().add("all", Math.round(w.cloudiness)))
                    .add("wind", new JsonObject().add("speed", round(w.windSpeed, 2)).add("deg", Math.round(w.windDirection) % 360));
            if (rain >= 0.01) {
                entry.add("rain", new JsonObject().add("3h", round(rain, 2)));
            }
            list.add(entry.add("sys", new JsonObject().add("pod", pod)));
        }
        // The real answer also carries fields such as cod, cnt and city. Here only message and
        // list are written.
        return new JsonObject().add("message", 0).add("list", list).toString();
    }

    /** OpenWeatherMap's UV index shape: the index of the current hour. */
    static String ultraviolet(double latitude, double longitude, long now) {
        // The real UV index answer also gives the latitude, the longitude and the date. Here only
        // value is written.
        return new JsonObject().add("value", round(new Weather(latitude, longitude, 0, now).uvIndex, 2)).toString();
    }

    /** WeatherKit's hourly set: metric, wind in km/h, fractions 0..1, each hour of [hourlyStart, hourlyEnd). */
    static JsonObject weatherKitHourly(double latitude, double longitude, long hourlyStart, long hourlyEnd) {
        JsonArray hours = new JsonArray();
        for (long t = hourlyStart; t < hourlyEnd; t += HOUR) {
            Weather w = new Weather(latitude, longitude, 0, t);
            double amount = Weather.precipitation(latitude, longitude, t, t + HOUR);
            int condition = Weather.condition(w.cloudiness, amount, w.temperature);
            // Real WeatherKit hours carry more fields, such as apparent temperature, precipitation
            // chance, UV index and visibility. Only the fields added here are written.
            hours.add(new JsonObject().add("forecastStart", iso(t)).add("cloudCover", round(w.cloudiness / 100, 2)).add("conditionCode", WEATHERKIT_CODES[condition])
                    .add("daylight", w.daylight).add("humidity", round(w.humidity / 100, 2)).add("precipitationAmount", round(amount, 2))
                    .add("pressure", round(w.pressure, 2)).add("temperature", round(w.temperature, 2))
                    .add("windDirection", (int) Math.round(w.windDirection) % 360).add("windSpeed", round(w.windSpeed * 3.6, 2)));
        }
        return new JsonObject().add("hours", hours);
    }

    /** WeatherKit's daily set: ten local days of the given zone, starting with today. */
    static JsonObject weatherKitDaily(double latitude, double longitude, ZoneId zone, long now) {
        JsonArray days = new JsonArray();
        LocalDate day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        for (int i = 0; i < 10; i++, day = day.plusDays(1)) {
            long start = day.atStartOfDay(zone).toInstant().toEpochMilli();
            long end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, cloud = 0;
            int hours = 0;
            for (long t = start; t < end; t += HOUR, hours++) {
                Weather w = new Weather(latitude, longitude, 0, t + HOUR / 2);
                min = Math.min(min, w.temperature);
                max = Math.max(max, w.temperature);
                cloud += w.cloudiness;
            }
            Weather noon = new Weather(latitude, longitude, 0, (start + end) / 2.0);
            double amount = Weather.precipitation(latitude, longitude, start, end);
            int condition = Weather.condition(cloud / hours, amount / hours, noon.temperature);
            JsonObject json = new JsonObject().add("forecastStart", iso(start)).add("conditionCode", WEATHERKIT_CODES[condition])
                    .add("precipitationAmount", round(amount, 2));
            Sun sun = Sun.ofLocalDate(latitude, longitude, day.toEpochDay() * DAY, zone.getRules().getOffset(Instant.ofEpochMilli((start + end) / 2)).getTotalSeconds() * 1000L);
            if (!Double.isNaN(sun.rise)) {
                json.add("sunrise", iso((long) sun.rise)).add("sunset", iso((long) sun.set));
            }
            days.add(json.add("temperatureMax", round(max, 2)).add("temperatureMin", round(min, 2)));
        }
        return new JsonObject().add("days", days);
    }
}
