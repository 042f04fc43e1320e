package be.allavik.location.service.geonames;

import be.allavik.connection.HttpUrlConnectionFactory;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TimeZone;

/**
 * Time zone of a point, from the GeoNames time-zone web service (timezoneJSON). No GeoNames user
 * name is shipped: username is empty.
 */
public class GeonamesLocationService {
    private static final String TIMEZONE_URL = "https://secure.geonames.org/timezoneJSON?username=";

    /**
     * The GeoNames answer of a URL. GeoNames reports errors with HTTP 200 and a "status" object
     * ({"status": {"message": "...", "value": 10}}); these become an IOException with the message.
     */
    static JsonObject readGeonamesDocument(String url) throws IOException {
        try (InputStream data = new HttpUrlConnectionFactory(url).getData()) {
            JsonObject document = JsonObject.readFrom(new InputStreamReader(data, "UTF-8"));
            JsonValue status = document.get("status");
            if (status != null) {
                throw new IOException("GeoNames: " + status.asObject().getString("message", "") + " (" + status.asObject().getInt("value", 0) + ")");
            }
            return document;
        }
    }

    /** The zone of the point, e.g. Europe/Brussels. */
    public static TimeZone getTimeZoneByLocation(double latitude, double longitude) throws IOException {
        JsonObject document = readGeonamesDocument(TIMEZONE_URL + "&lat=" + latitude + "&lng=" + longitude);
        return TimeZone.getTimeZone(document.get("timezoneId").asString());
    }

    /** The point's current offset from UTC in whole hours, or -999 when it cannot be had. */
    public static int getUTCOffsetForAGivenLocation(double latitude, double longitude) {
        try {
            return getTimeZoneByLocation(latitude, longitude).getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return -999;
        }
    }
}
