package be.allavik.location.service.google.geocodeapi;

import be.allavik.connection.HttpUrlConnectionFactory;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Names a point with Google's reverse geocoding (Geocoding API, latlng). No API key is shipped:
 * key is empty.
 */
public class GoogleGeocodeAPI {
    private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json?key=";

    /**
     * The locality of the point, else its administrative_area_level_2; null when the answer has
     * neither, is not "OK", or cannot be had.
     */
    public static String getLocationNameForAGivenLocation(double latitude, double longitude) {
        try (InputStream data = new HttpUrlConnectionFactory(GEOCODE_URL + "&latlng=" + latitude + "," + longitude).getData()) {
            JsonObject document = JsonObject.readFrom(new InputStreamReader(data, "UTF-8"));
            if (!"OK".equals(document.getString("status", ""))) {
                return null;
            }
            String area = null;
            for (JsonValue result : document.get("results").asArray()) {
                for (JsonValue component : result.asObject().get("address_components").asArray()) {
                    String types = component.asObject().get("types").toString();
                    if (types.contains("\"locality\"")) {
                        return component.asObject().get("long_name").asString();
                    } else if (area == null && types.contains("\"administrative_area_level_2\"")) {
                        area = component.asObject().get("long_name").asString();
                    }
                }
            }
            return area;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
