/*
 * Stand-in for the web APIs that the app calls and that cannot be reached here: met.no
 * (locationforecast 2.0 classic, sunrise 3.0), NOAA NDFD (ndfdXMLclient.php), OpenWeatherMap
 * (data/2.5 forecast and uvi), Apple WeatherKit (api/v1/weather), GeoNames (searchJSON,
 * timezoneJSON) and Google's reverse geocoding (maps/api/geocode/json).
 * One JDK HTTP server on 127.0.0.1 and a free port serves all their paths; every answer is computed
 * from the request (position, date, the current time): forecasts from Weather, sun times from Sun,
 * places from the Gazetteer. No key, user name or token is checked. The app is pointed at it with
 * the system property be.allavik.connection.baseUrl = start()'s result.
 */
package standin;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebApiStandIn {
    private static final DateTimeFormatter SUN_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmxxx");

    private HttpServer server;
    private ExecutorService executor;
    private Gazetteer gazetteer;

    /** Starts the server on 127.0.0.1 and a free port; returns its base URL, e.g. http://127.0.0.1:41234. */
    public synchronized String start() throws IOException {
        if (server == null) {
            gazetteer = new Gazetteer();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            executor = Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "web-api-stand-in");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.createContext("/", this::handle);
            server.start();
        }
        return getBaseUrl();
    }

    public synchronized String getBaseUrl() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Query parameters, separated by '&' or (met.no's classic form) ';'. */
    private static Map<String, String> parameters(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("[;&]")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    private static double number(Map<String, String> parameters, String name) {
        return Double.parseDouble(parameters.get(name).trim());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = parameters(exchange.getRequestURI().getRawQuery());
            long now = System.currentTimeMillis();
            if (path.startsWith("/weatherapi/locationforecast/2.0/classic")) {
                double latitude = number(q, "lat");
                double longitude = number(q, "lon");
                int altitude = q.containsKey("altitude") ? Integer.parseInt(q.get("altitude").trim()) : Weather.terrainHeight(latitude, longitude);
                type = "application/xml; charset=utf-8";
                body = ForecastDocuments.metNo(latitude, longitude, altitude, now);
            } else if (path.equals("/weatherapi/sunrise/3.0/sun")) {
                body = sun(number(q, "lat"), number(q, "lon"), q.get("date"), q.get("offset"), now);
            } else if (path.equals("/xml/sample_products/browser_interface/ndfdXMLclient.php")) {
                double latitude = number(q, "lat");
                double longitude = number(q, "lon");
                type = "text/xml; charset=utf-8";
                boolean onGrid = latitude >= 24 && latitude <= 50 && longitude >= -125 && longitude <= -66.5;
                body = onGrid ? ForecastDocuments.ndfd(latitude, longitude, ZoneId.of(gazetteer.nearest(latitude, longitude).timeZoneId), q, now)
                        : ForecastDocuments.ndfdError(latitude, longitude);
            } else if (path.equals("/data/2.5/forecast")) {
                double latitude = number(q, "lat");
                double longitude = number(q, "lon");
                body = ForecastDocuments.openWeatherMap(latitude, longitude, now);
            } else if (path.equals("/data/2.5/uvi")) {
                body = ForecastDocuments.ultraviolet(number(q, "lat"), number(q, "lon"), now);
            } else if (path.startsWith("/api/v1/weather/")) {
                body = weatherKit(path.split("/"), q, now);
            } else if (path.equals("/searchJSON")) {
                body = search(q);
            } else if (path.equals("/timezoneJSON")) {
                body = timeZone(q);
            } else if (path.equals("/maps/api/geocode/json")) {
                body = reverseGeocode(q);
            } else {
                status = 404;
                type = "text/plain; charset=utf-8";
                body = "Not found: " + path + "\n";
            }
        } catch (RuntimeException e) {
            status = 400;
            type = "text/plain; charset=utf-8";
            body = "Bad request: " + e.getMessage() + "\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** met.no sunrise 3.0: sunrise, sunset and solar noon of the date, in the requested offset ("+HH:MM"; a '+' may arrive decoded as a space). */
    private static String sun(double latitude, double longitude, String date, String offset, long now) {
        String offsetText = offset == null || offset.trim().isEmpty() ? "+00:00" : offset.trim();
        ZoneOffset zoneOffset = ZoneOffset.of(offsetText.startsWith("-") || offsetText.startsWith("+") ? offsetText : "+" + offsetText);
        LocalDate day = date == null ? Instant.ofEpochMilli(now).atOffset(zoneOffset).toLocalDate() : LocalDate.parse(date);
        Sun sun = Sun.ofLocalDate(latitude, longitude, day.toEpochDay() * Sun.DAY, zoneOffset.getTotalSeconds() * 1000L);
        JsonObject properties = new JsonObject().add("body", "Sun")
                .add("sunrise", sunEvent(sun.rise, zoneOffset))
                .add("sunset", sunEvent(sun.set, zoneOffset));
        properties.add("solarnoon", sunEvent(sun.noon, zoneOffset).add("disc_centre_elevation", Math.round(Sun.elevation(latitude, longitude, sun.noon) * 100) / 100.0)
                .add("visible", Sun.elevation(latitude, longitude, sun.noon) > 0));
        // The answer holds only the body and the sunrise, sunset and solar noon events, while
        // met.no's sunrise 3.0 answer also carries a geometry, the time interval and solar
        // midnight.
        return new JsonObject().add("type", "Feature").add("properties", properties).toString();
    }

    private static JsonObject sunEvent(double millis, ZoneOffset offset) {
        return new JsonObject().add("time", Double.isNaN(millis) ? Json.NULL : Json.value(SUN_TIME.format(Instant.ofEpochMilli((long) millis + 30000).atOffset(offset))));
    }

    /** WeatherKit: /api/v1/weather/{language}/{latitude}/{longitude}?dataSets=...&timezone=...; any Authorization header is taken. */
    private static String weatherKit(String[] segments, Map<String, String> q, long now) {
        double latitude = Double.parseDouble(segments[5]);
        double longitude = Double.parseDouble(segments[6]);
        String dataSets = q.getOrDefault("dataSets", "");
        JsonObject weather = new JsonObject();
        if (dataSets.contains("forecastHourly")) {
            long start = q.containsKey("hourlyStart") ? Instant.parse(q.get("hourlyStart")).toEpochMilli() : now;
            start = start / ForecastDocuments.HOUR * ForecastDocuments.HOUR;
            long end = q.containsKey("hourlyEnd") ? Instant.parse(q.get("hourlyEnd")).toEpochMilli() : start + 24 * ForecastDocuments.HOUR;
            end = Math.min(end, now + 10 * Sun.DAY);
            weather.add("forecastHourly", ForecastDocuments.weatherKitHourly(latitude, longitude, start, end));
        }
        if (dataSets.contains("forecastDaily")) {
            weather.add("forecastDaily", ForecastDocuments.weatherKitDaily(latitude, longitude, ZoneId.of(q.get("timezone")), now));
        }
        return weather.toString();
    }

    private static JsonObject geonamesStatus(String message, int value) {
        return new JsonObject().add("status", new JsonObject().add("message", message).add("value", value));
    }

    /** GeoNames searchJSON: towns by name (q), at most maxRows, with the time zone (style FULL). */
    private String search(Map<String, String> q) {
        String query = q.get("q");
        if (query == null) {
            return geonamesStatus("missing parameter q", 14).toString();
        }
        int maxRows = q.containsKey("maxRows") ? Integer.parseInt(q.get("maxRows")) : 100;
        List<Gazetteer.Town> towns = gazetteer.search(query, maxRows);
        JsonArray geonames = new JsonArray();
        for (Gazetteer.Town town : towns) {
            JsonObject place = new JsonObject().add("toponymName", town.name).add("lat", ForecastDocuments.format(town.latitude, 5))
                    .add("lng", ForecastDocuments.format(town.longitude, 5));
            place.add("name", town.name).add("countryName", town.countryName).add("adminName1", town.adminName1);
            place.add("timezone", new JsonObject().add("timeZoneId", town.timeZoneId));
            geonames.add(place);
        }
        // Each place carries only these few fields, while GeoNames also gives fields such as
        // geonameId and countryCode per place and a totalResultsCount beside the list.
        return new JsonObject().add("geonames", geonames).toString();
    }

    /** GeoNames timezoneJSON: the zone of the nearest town. */
    private String timeZone(Map<String, String> q) {
        double latitude, longitude;
        try {
            latitude = number(q, "lat");
            longitude = number(q, "lng");
        } catch (RuntimeException e) {
            return geonamesStatus("invalid lat/lng", 14).toString();
        }
        Gazetteer.Town town = gazetteer.nearest(latitude, longitude);
        // Only the zone id is returned, while GeoNames' timezoneJSON also gives the offsets, the
        // local time, sunrise, sunset and the country.
        return new JsonObject().add("timezoneId", town.timeZoneId).toString();
    }

    private static JsonObject addressComponent(String longName, String type) {
        return new JsonObject().add("long_name", longName).add("types", new JsonArray().add(type).add("political"));
    }

    /** Google reverse geocoding (latlng=lat,lng): the nearest town within 100 km, else ZERO_RESULTS. */
    private String reverseGeocode(Map<String, String> q) {
        String[] latlng = q.getOrDefault("latlng", "").split(",");
        double latitude = Double.parseDouble(latlng[0].trim());
        double longitude = Double.parseDouble(latlng[1].trim());
        Gazetteer.Town town = gazetteer.nearest(latitude, longitude);
        JsonArray results = new JsonArray();
        if (Gazetteer.distanceKm(town, latitude, longitude) <= 100) {
            JsonArray components = new JsonArray().add(addressComponent(town.name, "locality"));
            // Each result holds a single locality component, while Google's results also carry a
            // formatted_address, a geometry and a place_id.
            results.add(new JsonObject().add("address_components", components)
                    .add("types", new JsonArray().add("locality").add("political")));
        }
        return new JsonObject().add("results", results).add("status", results.isEmpty() ? "ZERO_RESULTS" : "OK").toString();
    }
}
