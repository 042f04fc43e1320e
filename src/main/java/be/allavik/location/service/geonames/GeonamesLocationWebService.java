package be.allavik.location.service.geonames;

import be.allavik.weather.business.geonames.GeonamesLocation;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Place search by name with the GeoNames search web service (searchJSON, style FULL, which adds the
 * time zone). No GeoNames user name is shipped: username is empty.
 */
public class GeonamesLocationWebService {
    private static final String SEARCH_URL = "https://secure.geonames.org/searchJSON?maxRows=10&style=FULL&username=";

    /**
     * The places whose name matches the query, in GeoNames' order. The offset of each is the
     * offset of its zone at the time of the search, in hours.
     */
    public List<GeonamesLocation> getLocationsBySearchString(String query) throws IOException {
        JsonObject document = GeonamesLocationService.readGeonamesDocument(SEARCH_URL + "&q=" + URLEncoder.encode(query, "UTF-8"));
        List<GeonamesLocation> locations = new ArrayList<GeonamesLocation>();
        for (JsonValue value : document.get("geonames").asArray()) {
            JsonObject place = value.asObject();
            TimeZone zone = TimeZone.getTimeZone(place.get("timezone").asObject().get("timeZoneId").asString());
            locations.add(new GeonamesLocation(place.getString("name", ""), place.getString("toponymName", ""),
                    place.getString("adminName1", ""), place.getString("countryName", ""),
                    Double.parseDouble(place.get("lat").asString()), Double.parseDouble(place.get("lng").asString()),
                    zone.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000.0), zone));
        }
        return locations;
    }
}
